package io.daltadex.staffapp.feature.daltadex.telemetry.android

import android.content.Context
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.daltadex.staffapp.feature.daltadex.telemetry.db.TelemetryDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Opens the SQLCipher-encrypted telemetry database.
 *
 * If the file can't be read with the stored passphrase, the file and the
 * passphrase are both discarded and a fresh database is opened instead.
 */
internal object TelemetryStorage {
    const val DATABASE_NAME = "daltadex_telemetry.db"

    fun open(context: Context, passphrases: PassphraseStore = PassphraseStore(context)): SqlDriver {
        System.loadLibrary("sqlcipher")
        val (passphrase, isFresh) = passphrases.passphrase()
        // The old file is keyed with a passphrase nobody holds anymore, so it goes before the
        // driver opens it.
        if (isFresh) context.deleteDatabase(DATABASE_NAME)
        var driver = createDriver(context, passphrase)
        try {
            check(driver)
        } catch (failure: RuntimeException) {
            // The file doesn't open with this passphrase: start over.
            driver.close()
            // Order matters: close the driver, then delete the file, then reset, so the next
            // passphrase() call finds no blob and creates a new passphrase.
            context.deleteDatabase(DATABASE_NAME)
            passphrases.reset()
            driver = createDriver(context, passphrases.passphrase().first)
            // This second check is not caught, so a fresh database that still fails throws to the
            // caller.
            check(driver)
        }
        return driver
    }

    private fun createDriver(context: Context, passphrase: ByteArray): SqlDriver =
        AndroidSqliteDriver(
            TelemetryDatabase.Schema,
            context,
            DATABASE_NAME,
            SupportOpenHelperFactory(passphrase),
        )

    /** Runs a trivial query so a wrong passphrase fails here rather than later. */
    private fun check(driver: SqlDriver) {
        // sqlite_master exists in every database, so this succeeds even on an empty new file.
        driver.executeQuery(null, "SELECT count(*) FROM sqlite_master", { QueryResult.Value(it.next().value) }, 0)
    }
}

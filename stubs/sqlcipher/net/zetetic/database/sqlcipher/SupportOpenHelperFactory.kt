// Stand-in for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android): the real one
// needs Android's native libsqlcipher, which can't load on this host. It shadows the real class on
// the test class path and hands the database work to androidx.sqlite's framework helper. It does
// not encrypt; it keeps a keyed check of the passphrase in the database instead, so that a wrong
// passphrase fails to open an existing database, as SQLCipher's "file is not a database" does.
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SupportOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {

    // HMAC of a fixed label under the passphrase: equal only for the same passphrase.
    private val check: ByteArray = Mac.getInstance(MAC).run {
        init(SecretKeySpec(password, MAC))
        doFinal(LABEL.encodeToByteArray())
    }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val callback = configuration.callback
        val keyed = object : SupportSQLiteOpenHelper.Callback(callback.version) {
            override fun onConfigure(db: SupportSQLiteDatabase) {
                verify(db)
                callback.onConfigure(db)
            }

            override fun onCreate(db: SupportSQLiteDatabase) = callback.onCreate(db)

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                callback.onUpgrade(db, oldVersion, newVersion)

            override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                callback.onDowngrade(db, oldVersion, newVersion)

            override fun onOpen(db: SupportSQLiteDatabase) = callback.onOpen(db)
        }
        return FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(keyed)
                .build(),
        )
    }

    // A new database takes this passphrase's check; an existing one opens only with the same.
    private fun verify(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (value BLOB NOT NULL)")
        val stored = db.query("SELECT value FROM $TABLE").use { if (it.moveToFirst()) it.getBlob(0) else null }
        when {
            stored == null -> db.execSQL("INSERT INTO $TABLE (value) VALUES (?)", arrayOf<Any?>(check))
            !stored.contentEquals(check) -> throw SQLiteException("file is not a database")
        }
    }

    private companion object {
        const val MAC = "HmacSHA256"
        const val LABEL = "sqlcipher passphrase check"
        const val TABLE = "stand_in_cipher_check"
    }
}

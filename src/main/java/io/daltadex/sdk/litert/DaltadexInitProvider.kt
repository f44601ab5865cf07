/*
 * Builds the Android platform environment and installs it into DaltadexPlatform from a content
 * provider's onCreate, so the SDK is configured when the app starts. androidModelManager keeps
 * models under noBackupFilesDir and falls back to the built-in model in the APK assets, yielding
 * null when that asset is absent. The provider's data methods only return null or zero.
 */
package io.daltadex.sdk.litert

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import io.daltadex.sdk.core.DaltadexPlatform
import io.daltadex.sdk.core.PlatformEnvironment
import io.daltadex.sdk.model.FileModelStorage
import io.daltadex.sdk.model.ModelManager
import java.io.File
import java.io.FileNotFoundException

/** Путь к встроенной модели в APK assets. */
const val BUILTIN_MODEL_ASSET: String = "daltadex/builtin.zmodel"

/** Дефолтный [ModelManager]: модели хранятся в `noBackupFilesDir`, встроенная модель — из assets. */
fun androidModelManager(context: Context): ModelManager =
    ModelManager(
        storage = FileModelStorage(File(context.noBackupFilesDir, "daltadex/models")),
        fallbackLoader = {
            try {
                // Reads the whole asset into memory, and use closes the stream even if reading
                // fails.
                context.assets.open(BUILTIN_MODEL_ASSET).use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                // Only a missing asset means there is no built-in model; other IO errors still
                // propagate to the caller.
                null
            }
        },
    )

/**
 * Ставит [PlatformEnvironment] Android ([LiteRtRuntime], [androidModelManager],
 * [androidDeviceInfo], [PrefsBenchmarkCache]) при старте приложения, до первого обращения к SDK.
 * Объявлен в манифесте приложения; данных не отдаёт.
 */
class DaltadexInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Without a context the environment cannot be built, so the provider reports that creation
        // failed.
        val context = context ?: return false
        DaltadexPlatform.install(
            PlatformEnvironment(
                runtime = LiteRtRuntime(),
                modelManager = androidModelManager(context),
                applicationId = context.packageName,
                device = androidDeviceInfo(context),
                benchmarkCache = PrefsBenchmarkCache(context),
            ),
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}

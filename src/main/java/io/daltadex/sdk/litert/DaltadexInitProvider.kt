package io.daltadex.sdk.litert

import android.content.Context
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
                context.assets.open(BUILTIN_MODEL_ASSET).use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                // A missing asset means there is no built-in model, so the loader returns null;
                // other IO errors still propagate.
                null
            }
        },
    )

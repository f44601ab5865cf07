/*
 * Keeps each named model as a file inside one directory. read returns null when the entry is
 * absent, is not a regular file, or an IOException occurs. write creates the directory first, and
 * delete ignores whether anything was removed.
 */
package io.daltadex.sdk.model

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Хранилище моделей как файлов в каталоге; запись атомарна - через .tmp, sync и rename. */
class FileModelStorage(private val directory: File) : ModelStorage {

    override fun read(name: String): ByteArray? = try {
        val file = File(directory, name)
        if (file.isFile) file.readBytes() else null
    } catch (e: IOException) {
        null
    }

    override fun write(name: String, bytes: ByteArray) {
        directory.mkdirs()
        val tmp = File(directory, "$name.tmp")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        // When the rename fails, the temporary file is removed so no stray .tmp is left behind,
        // and the failure is raised as an IOException naming the entry.
        if (!tmp.renameTo(File(directory, name))) {
            tmp.delete()
            throw IOException("Не удалось записать $name")
        }
    }

    override fun delete(name: String) {
        File(directory, name).delete()
    }
}

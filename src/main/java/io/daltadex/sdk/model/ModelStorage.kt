package io.daltadex.sdk.model

/**
 * Хранилище артефактов модели.
 */
interface ModelStorage {
    /** Байты артефакта, или `null`, если его нет. */
    fun read(name: String): ByteArray?

    fun write(name: String, bytes: ByteArray)

    fun delete(name: String)
}

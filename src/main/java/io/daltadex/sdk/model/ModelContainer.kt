/*
 * Turns a signed container into a ModelBundle and back. parse first reads the section table with a
 * ByteReader bounded to everything before the trailing 64 bytes. It then checks the signature if
 * keys are given, decodes the manifest into a ModelSpec and compares its minimum SDK version. Next
 * it requires detector and recognizer sections and hashes the file. build writes the same layout
 * through a ByteSink and appends the signer's output. Every rejection is a ModelFormatException
 * carrying a ModelLoadFailure category.
 */
package io.daltadex.sdk.model

import io.daltadex.sdk.crypto.Ed25519
import io.daltadex.sdk.crypto.Encoding
import io.daltadex.sdk.crypto.Sha256
import io.daltadex.sdk.recognizer.ModelLoadFailure

/**
 * Контейнер модели ZMDL: проверяемая упаковка двух весов и манифеста.
 *
 * Логическое содержимое (v1):
 * ```
 * "ZMDL" | u16 formatVersion | u16 sectionCount
 *   повторяется: u16 nameLen | name | u32 dataLen | data
 * ```
 * Хвост файла — 64 байта Ed25519-подписи по телу.
 */
object ModelContainer {

    private val MAGIC = "ZMDL".encodeToByteArray()
    private const val FORMAT_VERSION = 1
    private const val MAX_SECTIONS = 16

    /**
     * Разобрать контейнер: состав, подпись (если задана), манифест и минимальную
     * версию SDK.
     *
     * @param trustedKeys доверенные ключи поставки; при `null` подпись не проверяется.
     * @param sdkVersion текущая версия SDK для проверки `minSdkVersion`.
     */
    fun parse(bytes: ByteArray, trustedKeys: List<ByteArray>?, sdkVersion: String): ModelBundle {
        val sections = readSections(bytes)

        if (trustedKeys != null) {
            // The split is safe because readSections already rejected arrays shorter than the
            // header plus 64 bytes.
            val body = bytes.copyOfRange(0, bytes.size - 64)
            val signature = bytes.copyOfRange(bytes.size - 64, bytes.size)
            // One matching key is enough; an empty list matches nothing and so rejects every
            // container.
            val trusted = trustedKeys.any { Ed25519.verify(it, body, signature) }
            if (!trusted) {
                throw ModelFormatException(ModelLoadFailure.SIGNATURE,
                    "Подпись модели не принадлежит доверенному ключу")
            }
        }

        val manifestText = sections["manifest"]?.decodeToString()
            ?: throw ModelFormatException(ModelLoadFailure.FILE, "Нет секции manifest")
        val spec = ModelSpec.parse(manifestText)

        // Модель, требующая более новый SDK, отклоняется.
        if (SemVer.compareCore(spec.minSdkVersion, sdkVersion) > 0) {
            throw ModelFormatException(ModelLoadFailure.COMPATIBILITY,
                "Модель ${spec.version} требует SDK ${spec.minSdkVersion}, установлен $sdkVersion")
        }

        val detector = sections["detector"]
            ?: throw ModelFormatException(ModelLoadFailure.FILE, "Нет секции detector")
        val recognizer = sections["recognizer"]
            ?: throw ModelFormatException(ModelLoadFailure.FILE, "Нет секции recognizer")

        // The digest covers the whole input, signature included, not just the body.
        val sha = Encoding.hex(Sha256.hash(bytes))
        return ModelBundle(spec, detector, recognizer, sha)
    }

    /** Собрать контейнер; [sign] подписывает тело. */
    fun build(sections: Map<String, ByteArray>, sign: (ByteArray) -> ByteArray): ByteArray {
        val body = ByteSink().apply {
            write(MAGIC)
            u16(FORMAT_VERSION)
            u16(sections.size)
            for ((name, data) in sections) {
                val nameBytes = name.encodeToByteArray()
                u16(nameBytes.size)
                write(nameBytes)
                u32(data.size)
                write(data)
            }
        }.toByteArray()
        // The signer's output is appended as is, while parse always treats the last 64 bytes as
        // the signature, so sign must return exactly 64 bytes.
        return body + sign(body)
    }

    private fun readSections(bytes: ByteArray): Map<String, ByteArray> {
        val body = ByteReader(bytes, bytes.size - 64)
        // The minimum size is 4 magic + 4 header + 64 = 72 bytes. A 70-byte input gives limit 6
        // and is rejected here, before any read relies on that limit.
        if (bytes.size < MAGIC.size + 4 + 64 || !body.bytes(MAGIC.size).contentEquals(MAGIC)) {
            throw ModelFormatException(ModelLoadFailure.FILE, "Файл не является моделью Daltadex")
        }
        val format = body.u16()
        if (format != FORMAT_VERSION) {
            throw ModelFormatException(ModelLoadFailure.COMPATIBILITY,
                "Формат контейнера $format не поддерживается")
        }
        val count = body.u16()
        if (count > MAX_SECTIONS) {
            throw ModelFormatException(ModelLoadFailure.FILE, "Слишком много секций")
        }
        val sections = LinkedHashMap<String, ByteArray>()
        repeat(count) {
            // A name appearing twice keeps only its later data, since the map entry is
            // overwritten.
            val name = body.bytes(body.u16()).decodeToString()
            val data = body.bytes(body.u32())
            sections[name] = data
        }
        // Every byte up to the signature must belong to some section, so appended data cannot hide
        // in the signed body.
        if (!body.atEnd) {
            throw ModelFormatException(ModelLoadFailure.FILE, "Лишние байты перед подписью")
        }
        return sections
    }

    private class ByteReader(private val data: ByteArray, private val limit: Int) {
        private var pos = 0
        val atEnd: Boolean get() = pos == limit

        fun bytes(n: Int): ByteArray {
            // Checking against limit rather than data.size stops a section from reaching into the
            // signature bytes.
            if (n < 0 || n > limit - pos) throw ModelFormatException(ModelLoadFailure.FILE, "Файл модели обрезан")
            return data.copyOfRange(pos, pos + n).also { pos += n }
        }

        fun u16(): Int {
            val b = bytes(2)
            // Big-endian: bytes 0x01 0x02 give (1 shl 8) or 2 = 258.
            return (b[0].toInt() and 0xFF shl 8) or (b[1].toInt() and 0xFF)
        }

        fun u32(): Int {
            val b = bytes(4)
            // Assembled in a Long so a set top bit stays positive: FF FF FF FF gives 4294967295,
            // which exceeds Int.MAX_VALUE and is rejected below.
            val v = (b[0].toLong() and 0xFF shl 24) or
                (b[1].toLong() and 0xFF shl 16) or
                (b[2].toLong() and 0xFF shl 8) or
                (b[3].toLong() and 0xFF)
            if (v > Int.MAX_VALUE) throw ModelFormatException(ModelLoadFailure.FILE, "Секция больше 2 ГБ")
            return v.toInt()
        }
    }

    private class ByteSink {
        private val parts = mutableListOf<ByteArray>()
        fun write(bytes: ByteArray) { parts.add(bytes) }
        /**
         * Keeps only the low 16 bits, high byte first, matching ByteReader.u16; 258 becomes 0x01
         * 0x02.
         */
        fun u16(v: Int) = write(byteArrayOf((v shr 8).toByte(), v.toByte()))
        fun u32(v: Int) = write(byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()))
        fun toByteArray(): ByteArray {
            // The parts are collected as a list and copied once into an array sized to their total
            // length.
            val out = ByteArray(parts.sumOf { it.size })
            var pos = 0
            for (part in parts) { part.copyInto(out, pos); pos += part.size }
            return out
        }
    }
}

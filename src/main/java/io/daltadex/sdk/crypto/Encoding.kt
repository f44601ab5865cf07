package io.daltadex.sdk.crypto

import java.util.Base64

/** Текстовые кодировки байтов: base64url и hex. */
object Encoding {
    /** base64url (с `=`-дополнением или без) → байты; `null`, если текст не base64url. */
    fun fromBase64Url(text: String): ByteArray? = try {
        Base64.getUrlDecoder().decode(text)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** hex (любой регистр, чётная длина) → байты; `null`, если текст не hex. */
    fun fromHex(text: String): ByteArray? {
        if (text.length % 2 != 0) return null
        val out = ByteArray(text.length / 2)
        for (i in out.indices) {
            val hi = HEX.indexOf(text[2 * i].lowercaseChar())
            val lo = HEX.indexOf(text[2 * i + 1].lowercaseChar())
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /** Байты → hex в нижнем регистре. */
    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            append(HEX[(b.toInt() shr 4) and 0xF])
            append(HEX[b.toInt() and 0xF])
        }
    }

    private const val HEX = "0123456789abcdef"
}

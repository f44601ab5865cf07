package io.daltadex.sdk.crypto

import java.security.MessageDigest

/** SHA-256 средствами JDK. */
object Sha256 {
    /** Дайджест SHA-256 (32 байта) от [bytes]. */
    fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}

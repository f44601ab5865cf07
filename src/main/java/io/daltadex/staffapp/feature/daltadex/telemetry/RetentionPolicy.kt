package io.daltadex.staffapp.feature.daltadex.telemetry

/**
 * Age/size caps: [maxAgeMs] is the maximum age, [maxBytes] the maximum total size.
 */
data class RetentionPolicy(
    val maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
    val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    companion object {
        /** 7 days. */
        const val DEFAULT_MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1_000

        /** 5 MB. */
        const val DEFAULT_MAX_BYTES: Long = 5L * 1024 * 1024
    }
}

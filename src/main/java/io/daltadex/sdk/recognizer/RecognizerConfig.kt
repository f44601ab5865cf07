/*
 * Setup for initialize; defaults are AUTO accelerator, 3000 ms analyze timeout, cpuThreads 0.
 */
package io.daltadex.sdk.recognizer

public data class RecognizerConfig(
    val licenseKey: String? = null,
    val accelerator: Accelerator = Accelerator.AUTO,
    val analyzeTimeoutMs: Long = 3000,
    val cpuThreads: Int = 0,
)

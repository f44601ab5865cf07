/*
 * Describes a recognizer that takes a config in initialize and turns image frames into results in
 * analyze, both suspending and declaring RecognizerException so Java callers see it as checked.
 * deviceBenchmark returns null unless an implementation overrides it. performanceProfile by
 * default passes deviceSupport to PerformanceProfile.of, so it follows whatever deviceSupport
 * reports.
 */
package io.daltadex.sdk.recognizer

public interface VisualDigitRecognizer {
    @Throws(RecognizerException::class)
    public suspend fun initialize(config: RecognizerConfig = RecognizerConfig())

    @Throws(RecognizerException::class)
    public suspend fun analyze(
        frame: ImageFrame,
        options: RecognitionOptions = RecognitionOptions(),
    ): RecognitionResult

    public fun close()

    public fun deviceSupport(): DeviceSupport

    public fun deviceBenchmark(): DeviceBenchmark? = null

    public fun performanceProfile(): PerformanceProfile =
        PerformanceProfile.of(deviceSupport())

    public fun modelVersion(): String

    public fun sdkVersion(): String

    public fun licenseStatus(): LicenseStatus
}

package io.daltadex.sdk.core

import io.daltadex.sdk.core.runtime.InferenceRuntime
import io.daltadex.sdk.model.ModelManager

/**
 * Полное окружение платформы (инфраструктура + данные устройства), которое
 * ставится через [DaltadexPlatform.install].
 */
public class PlatformEnvironment(
    public val runtime: InferenceRuntime,
    public val modelManager: ModelManager,
    public val applicationId: String,
    public val device: DeviceInfo = DeviceInfo.UNKNOWN,
    public val benchmarkCache: BenchmarkCache? = null,
)

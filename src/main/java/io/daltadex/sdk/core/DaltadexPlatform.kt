package io.daltadex.sdk.core

import java.util.concurrent.atomic.AtomicReference

/**
 * Точка конфигурации generic-слоя: платформа ставит [PlatformEnvironment]
 * (рантайм инференса, ModelManager, applicationId, device, benchmarkCache), а
 * общий код берёт рабочие зависимости из [current].
 *
 * До установки [current] пуст.
 */
public object DaltadexPlatform {
    /**
     * AtomicReference makes an installed environment visible to readers on any thread.
     */
    private val environment = AtomicReference<PlatformEnvironment?>(null)

    public fun install(env: PlatformEnvironment) {
        // A later install replaces the previous one; callers already holding it keep the old
        // environment.
        environment.set(env)
    }

    /** @return окружение платформы или `null`, если оно не установлено. */
    public fun current(): PlatformEnvironment? = environment.get()
}

package io.daltadex.sdk.core.runtime

import io.daltadex.sdk.recognizer.Accelerator

/** Движок инференса платформы: открывает [InferenceSession] для байтов модели. */
public interface InferenceRuntime {
    /** Имя движка (для диагностики и ключа кэша бенчмарка). */
    public val name: String

    /** Ускорители, доступные на этом устройстве. */
    public fun availableAccelerators(): Set<Accelerator>

    /** Открывает сессию модели [model] на [accelerator]; [cpuThreads] `0` — по умолчанию движка. */
    public fun createSession(model: ByteArray, accelerator: Accelerator, cpuThreads: Int): InferenceSession
}

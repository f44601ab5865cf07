package io.daltadex.sdk.litert

import io.daltadex.sdk.core.runtime.InferenceRuntime
import io.daltadex.sdk.core.runtime.InferenceSession
import io.daltadex.sdk.recognizer.Accelerator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * Реализация [InferenceRuntime] на LiteRT (TensorFlow Lite). Каждая модель обёрнута в
 * ядровую [InferenceSession].
 *
 * [Accelerator.GPU] используется только по явному запросу; по умолчанию — многопоточный CPU
 * с XNNPACK.
 */
class LiteRtRuntime : InferenceRuntime {
    override val name: String = "LiteRT"

    // Проба CompatibilityList выполняется один раз и кэшируется.
    private val gpuSupported: Boolean by lazy {
        // Any exception from the probe counts as no GPU support.
        runCatching { CompatibilityList().use { it.isDelegateSupportedOnThisDevice } }
            .getOrDefault(false)
    }

    override fun availableAccelerators(): Set<Accelerator> =
        if (gpuSupported) setOf(Accelerator.CPU, Accelerator.GPU) else setOf(Accelerator.CPU)

    override fun createSession(model: ByteArray, accelerator: Accelerator, cpuThreads: Int): InferenceSession {
        // The interpreter reads from the buffer's position, so rewind after put is needed to
        // expose the whole model from byte 0.
        val buffer = ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder())
            .put(model).also { it.rewind() }
        var gpu: GpuDelegate? = null
        val options = Interpreter.Options()
        if (accelerator == Accelerator.GPU) {
            // The compatibility list is closed right after options are chosen; the delegate
            // outlives it and is owned by the session.
            val delegate = CompatibilityList().use { GpuDelegate(it.bestOptionsForThisDevice) }
            gpu = delegate
            options.addDelegate(delegate)
        } else {
            options.setUseXNNPACK(true)
            // A zero or negative cpuThreads falls back to defaultThreads().
            options.setNumThreads(if (cpuThreads > 0) cpuThreads else defaultThreads())
        }
        // Если создание интерпретатора или сессии бросит, делегат уже выделен и никому не передан —
        // закрываем его здесь вместе с созданным интерпретатором, чтобы не утекли нативные ресурсы.
        var interpreter: Interpreter? = null
        try {
            interpreter = Interpreter(buffer, options)
            // GPU is reported only when a delegate was actually created.
            return LiteRtSession(interpreter, gpu, if (gpu != null) Accelerator.GPU else Accelerator.CPU)
        } catch (t: Throwable) {
            interpreter?.close()
            gpu?.close()
            throw t
        }
    }

    /**
     * Clamped to 1..4: 8 cores give 4 threads, 1 core gives 1.
     */
    private fun defaultThreads(): Int =
        Runtime.getRuntime().availableProcessors().coerceIn(1, MAX_DEFAULT_THREADS)

    private companion object {
        const val MAX_DEFAULT_THREADS = 4
    }
}

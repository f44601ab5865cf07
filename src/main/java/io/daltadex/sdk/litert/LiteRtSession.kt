package io.daltadex.sdk.litert

import io.daltadex.sdk.core.runtime.InferenceSession
import io.daltadex.sdk.recognizer.Accelerator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * Одна загруженная модель: LiteRT-[Interpreter] и (опциональный) [GpuDelegate].
 *
 * Direct-[ByteBuffer]ы ввода/вывода выделяются один раз и переиспользуются между вызовами —
 * без аллокаций на кадр. Не потокобезопасна (как и сам Interpreter).
 *
 * Рассчитана на float-тензоры входа и выхода: [run] копирует [FloatArray] в буферы и обратно.
 */
internal class LiteRtSession(
    private val interpreter: Interpreter,
    private val gpu: GpuDelegate?,
    override val accelerator: Accelerator,
) : InferenceSession {
    /**
     * Only tensor 0 of input and output is used; shapes are fixed at construction.
     */
    override val inputShape: IntArray = interpreter.getInputTensor(0).shape()
    override val outputShape: IntArray = interpreter.getOutputTensor(0).shape()

    private val inputBuffer: ByteBuffer = direct(inputShape)
    /**
     * Four bytes per float element: shape [1,224,224,3] gives 602112 bytes.
     */
    private val outputBuffer: ByteBuffer = direct(outputShape)

    init {
        require(interpreter.getInputTensor(0).dataType() == DataType.FLOAT32) { "Вход модели должен быть FLOAT32" }
        require(interpreter.getOutputTensor(0).dataType() == DataType.FLOAT32) { "Выход модели должен быть FLOAT32" }
    }

    override fun run(input: FloatArray, output: FloatArray) {
        // Позиции буферов сбрасываются (`rewind`) перед каждой записью и чтением.
        inputBuffer.rewind()
        // asFloatBuffer starts at the byte buffer's current position, hence the rewind; an input
        // longer than the tensor throws BufferOverflowException.
        inputBuffer.asFloatBuffer().put(input)
        outputBuffer.rewind()
        interpreter.run(inputBuffer, outputBuffer)
        outputBuffer.rewind()
        // An output array longer than the tensor throws BufferUnderflowException.
        outputBuffer.asFloatBuffer().get(output)
    }

    override fun close() {
        // The interpreter is closed before the delegate it uses.
        interpreter.close()
        gpu?.close()
    }

    private fun direct(shape: IntArray): ByteBuffer =
        ByteBuffer.allocateDirect(4 * shape.fold(1) { acc, dim -> acc * dim }).order(ByteOrder.nativeOrder())
}

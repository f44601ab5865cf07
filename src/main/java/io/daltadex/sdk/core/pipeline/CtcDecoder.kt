package io.daltadex.sdk.core.pipeline

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * Greedy CTC decoder over `alphabet.length + 1` contiguous outputs per step; class 0 is the blank.
 */
class CtcDecoder(private val alphabet: String) {

    /** A single recognized word: the text plus its confidence. */
    data class Decoded(val text: String, val confidence: Float)

    val classCount: Int get() = alphabet.length + 1

    /**
     * Best-path decoding with confidence.
     *
     * The confidence is the geometric mean of the probabilities of the emitted characters.
     */
    fun decode(output: FloatArray, steps: Int): Decoded {
        val c = classCount
        require(output.size >= steps * c)
        // Decided once from the leading steps and applied to every step.
        val probabilities = isProbabilities(output, steps)
        val row = FloatArray(c)
        val text = StringBuilder()
        var logConf = 0.0
        var prev = -1
        for (t in 0 until steps) {
            output.copyInto(row, 0, t * c, t * c + c)
            if (!probabilities) softmaxInPlace(row)
            var best = 0
            // Strict comparison, so ties go to the lower index and the blank wins a tie.
            for (k in 1 until c) if (row[k] > row[best]) best = k
            // Repeats collapse unless separated by a blank: best path a,a,blank,a gives "aa".
            if (best != 0 && best != prev) {
                text.append(alphabet[best - 1])
                // The clamp keeps ln finite; a zero probability contributes ln(1e-6) ≈ -13.8
                // instead of -infinity.
                logConf += ln(row[best].coerceAtLeast(MIN_PROB).toDouble())
            }
            prev = best
        }
        // Also avoids dividing by zero length below.
        if (text.isEmpty()) return Decoded("", 0f)
        // Geometric mean: probabilities 0.9 and 0.4 give sqrt(0.36) = 0.6.
        return Decoded(text.toString(), exp(logConf / text.length).toFloat())
    }

    /**
     * Checks the first (up to 3) steps: non-negative values summing to 1 within [SUM_TOLERANCE]
     * mean the output already holds probabilities; otherwise softmax is applied per step.
     */
    private fun isProbabilities(output: FloatArray, steps: Int): Boolean {
        val c = classCount
        for (t in 0 until minOf(steps, 3)) {
            var sum = 0f
            for (k in 0 until c) {
                val v = output[t * c + k]
                if (v < 0f) return false
                sum += v
            }
            if (abs(sum - 1f) > SUM_TOLERANCE) return false
        }
        return true
    }

    private fun softmaxInPlace(a: FloatArray) {
        // Subtracting the max keeps exp from overflowing on large logits.
        val max = a.max()
        var sum = 0f
        for (i in a.indices) { a[i] = exp(a[i] - max); sum += a[i] }
        for (i in a.indices) a[i] /= sum
    }

    private companion object {
        const val MIN_PROB = 1e-6f
        const val SUM_TOLERANCE = 0.02f
    }
}

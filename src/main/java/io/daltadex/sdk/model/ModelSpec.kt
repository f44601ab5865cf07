/*
 * Parses a KEY=VALUE model manifest into an immutable ModelSpec. Lines are first collected into a
 * key map, then each required key is read and checked through the typed lookup helpers at the
 * bottom. A bad line, missing key or out-of-range value stops parsing with a ModelFormatException
 * tagged ModelLoadFailure.FILE.
 */
package io.daltadex.sdk.model

import io.daltadex.sdk.recognizer.ModelLoadFailure

/**
 * Спецификация модели — строгий KEY=VALUE.
 */
data class ModelSpec(
    val version: String,
    val minSdkVersion: String,
    val detectorInputWidth: Int,
    val detectorInputHeight: Int,
    val recognizerInputWidth: Int,
    val recognizerInputHeight: Int,
    val alphabet: String,
    val binarizeThreshold: Float,
    val boxThreshold: Float,
    val unclipRatio: Float,
    val minConfidence: Float,
) {
    companion object {
        /**
         * Requires four digits, a dot, two digits, a dot and one or more digits, such as
         * 1234.56.7; matches() checks the whole string, so any trailing text fails.
         */
        private val VERSION = Regex("""\d{4}\.\d{2}\.\d+""")

        /** Разобрать манифест; любое нарушение формата → [ModelFormatException]. */
        fun parse(manifest: String): ModelSpec {
            // A repeated key keeps its last value, since put replaces the earlier one.
            val map = buildMap {
                for (raw in manifest.lineSequence()) {
                    val line = raw.trim()
                    // After trimming, blank lines and lines starting with # are skipped as
                    // comments.
                    if (line.isEmpty() || line.startsWith("#")) continue
                    val eq = line.indexOf('=')
                    // eq is -1 when there is no '=' and 0 when the key before it is empty, and
                    // both are rejected; only the first '=' splits, so a value may itself contain
                    // '='.
                    if (eq <= 0) throw ModelFormatException(ModelLoadFailure.FILE, "Строка манифеста без '='")
                    put(line.substring(0, eq).trim(), line.substring(eq + 1).trim())
                }
            }
            val version = map.str("version")
            if (!VERSION.matches(version)) {
                throw ModelFormatException(ModelLoadFailure.FILE, "Версия модели не в формате YYYY.MM.N")
            }
            val minSdkVersion = map.str("minSdkVersion")
            val detectorInputWidth = map.int("detector.inputWidth")
            val detectorInputHeight = map.int("detector.inputHeight")
            val recognizerInputWidth = map.int("recognizer.inputWidth")
            val recognizerInputHeight = map.int("recognizer.inputHeight")
            val alphabet = map.str("recognizer.alphabet")
            // toSet drops repeated characters, so a set smaller than the string means a repeat:
            // "abca" gives 3 distinct for length 4 and is rejected.
            if (alphabet.isEmpty() || alphabet.toSet().size != alphabet.length) {
                throw ModelFormatException(ModelLoadFailure.FILE, "Алфавит пуст или с повторами")
            }
            return ModelSpec(
                version = version,
                minSdkVersion = minSdkVersion,
                detectorInputWidth = detectorInputWidth,
                detectorInputHeight = detectorInputHeight,
                recognizerInputWidth = recognizerInputWidth,
                recognizerInputHeight = recognizerInputHeight,
                alphabet = alphabet,
                binarizeThreshold = map.float("detector.binarizeThreshold", 0f..1f),
                boxThreshold = map.float("detector.boxThreshold", 0f..1f),
                unclipRatio = map.float("detector.unclipRatio", 1f..4f),
                minConfidence = map.float("recognizer.minConfidence", 0f..1f),
            )
        }

        private fun Map<String, String>.str(key: String): String =
            this[key] ?: throw ModelFormatException(ModelLoadFailure.FILE, "В манифесте нет ключа $key")

        /**
         * Zero, negatives and non-integer text fail alike: "640" passes, while "0" and "64.0"
         * throw.
         */
        private fun Map<String, String>.int(key: String): Int =
            str(key).toIntOrNull()?.takeIf { it > 0 }
                ?: throw ModelFormatException(ModelLoadFailure.FILE, "Ключ $key не целое > 0")

        /**
         * Bounds are inclusive: for unclipRatio, 1 and 4 pass and 0.9 throws.
         */
        private fun Map<String, String>.float(key: String, range: ClosedFloatingPointRange<Float>): Float =
            str(key).toFloatOrNull()?.takeIf { it in range }
                ?: throw ModelFormatException(ModelLoadFailure.FILE, "Ключ $key вне диапазона $range")
    }
}

/*
 * Compares version strings by splitting each into three numeric core parts and an optional suffix
 * after the first '-'. Both methods compare the cores part by part, and compare then orders the
 * suffixes.
 */
package io.daltadex.sdk.model

/** Сравнение SemVer-строк (`MAJOR.MINOR.PATCH[-pre]`). */
object SemVer {
    /** Только ядро `MAJOR.MINOR.PATCH` (без pre-release). */
    fun compareCore(a: String, b: String): Int {
        val ca = split(a).first
        val cb = split(b).first
        for (i in 0 until 3) {
            val cmp = ca[i].compareTo(cb[i])
            if (cmp != 0) return cmp
        }
        return 0
    }

    /** Полное сравнение SemVer: ядро, затем pre-release (с pre < без pre; pre-release
     * сравниваются лексикографически). */
    fun compare(a: String, b: String): Int {
        val (ca, pa) = split(a)
        val (cb, pb) = split(b)
        for (i in 0 until 3) {
            val cmp = ca[i].compareTo(cb[i])
            if (cmp != 0) return cmp
        }
        return when {
            pa == pb -> 0
            // A version without a suffix ranks above one with a suffix: 1.0.0 > 1.0.0-rc.
            pa == null -> 1
            pb == null -> -1
            else -> pa.compareTo(pb)
        }
    }

    private fun split(v: String): Pair<List<Int>, String?> {
        val dash = v.indexOf('-')
        val core = if (dash < 0) v else v.substring(0, dash)
        // Non-numeric parts become 0 and three zeros are appended before take(3), so "1.2" gives
        // [1, 2, 0] and "1.x" gives [1, 0, 0].
        val parts = core.split(".").map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        return parts.take(3) to (if (dash < 0) null else v.substring(dash + 1))
    }
}

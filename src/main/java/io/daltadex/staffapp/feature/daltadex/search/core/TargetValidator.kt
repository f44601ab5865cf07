package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Валидация набора целей.
 *
 * Недопустимые цели (пустой id, пустой код, код из не-цифр, неподходящая длина, повтор id)
 * попадают в [ValidatedTargets.invalid], допустимые — в [ValidatedTargets.valid].
 *
 * Для не-обувного режима длинный код ужимается до 4 последних цифр, обувные коды (3) не ужимаются.
 */
object TargetValidator {
    private const val ORDER_CODE_LENGTH = 4
    private const val SHOE_CODE_LENGTH = 3

    fun requiredLength(mode: SearchMode): Int = if (mode == SearchMode.SHOES) SHOE_CODE_LENGTH else ORDER_CODE_LENGTH

    /**
     * Нормализует одну цель или возвращает null, если она недопустима (пустой id/код, не-цифры,
     * неподходящая длина). Результат несёт places ≥ 1.
     */
    fun normalize(
        target: SearchTarget,
        mode: SearchMode,
    ): SearchTarget? {
        val code = target.code.trim()
        val expectedLength = requiredLength(mode)
        // Only ASCII digits pass; the code is trimmed first, the id is not.
        if (target.id.isBlank() || code.isEmpty() || !code.all { it in '0'..'9' }) return null
        val normalized =
            when {
                code.length == expectedLength -> {
                    code
                }

                // Only non-shoe codes are trimmed, e.g. "001234" becomes "1234"; long shoe codes
                // fall through to rejection.
                code.length > expectedLength && mode != SearchMode.SHOES -> {
                    code.takeLast(expectedLength)
                }

                else -> {
                    // Shorter codes are rejected in every mode.
                    return null
                }
            }
        return target.copy(code = normalized, places = target.places.coerceAtLeast(1))
    }

    fun validate(
        targets: List<SearchTarget>,
        mode: SearchMode,
    ): ValidatedTargets {
        val valid = mutableListOf<SearchTarget>()
        val invalid = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (raw in targets) {
            val t = normalize(raw, mode)
            // A repeated id is rejected, so the first valid occurrence wins; an invalid target
            // never claims its id.
            if (t == null || !seen.add(t.id)) {
                invalid.add(raw.id)
            } else {
                valid.add(t)
            }
        }
        return ValidatedTargets(valid = valid, invalid = invalid)
    }
}

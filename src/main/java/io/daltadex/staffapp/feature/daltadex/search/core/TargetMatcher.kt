package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Сопоставление OCR-текста с кодом цели: точное совпадение или
 * частичное совпадение по префиксу/суффиксу цифр.
 */
object TargetMatcher {
    /** Строгое равенство текста и кода. */
    fun isExact(
        text: String,
        code: String,
    ): Boolean = text == code

    /**
     * Длина совпадающего префикса или суффикса цифр: max(префикс, суффикс).
     * 0, если текст пуст, совпадает целиком или покрывает меньше половины кода.
     */
    fun partialDigits(
        text: String,
        code: String,
    ): Int {
        // An exact match is not partial, so it scores 0.
        if (text.isEmpty() || isExact(text, code)) return 0
        val matches = maxOf(text.commonPrefixWith(code).length, text.commonSuffixWith(code).length)
        // Half the code is enough: for "1234", "12" or "34" gives 2, while "1" gives 0.
        return if (matches * 2 >= code.length) matches else 0
    }
}

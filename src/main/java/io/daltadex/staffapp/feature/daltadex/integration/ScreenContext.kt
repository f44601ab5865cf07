package io.daltadex.staffapp.feature.daltadex.integration

/**
 * Экранный контекст: что экран знает о своём состоянии. Оба флага по умолчанию выключены.
 */
data class ScreenContext(
    /**
     * Реестр открыт с сортировкой по секторам.
     */
    val registrySortedBySector: Boolean = false,
    /**
     * Инвентаризация находится в работе.
     */
    val inventoryInWork: Boolean = false,
)

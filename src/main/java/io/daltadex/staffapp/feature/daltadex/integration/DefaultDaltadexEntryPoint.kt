package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SearchRequest
import io.daltadex.staffapp.feature.daltadex.search.core.validSearchTargets

/**
 * Реализация фасада входа в умный поиск.
 *
 * Несовпадение [EntryPoint.mode] с режимом объекта - ошибка интеграции, поэтому
 * вызов падает с [IllegalArgumentException]. Остальное - условия видимости кнопки.
 */
class DefaultDaltadexEntryPoint(
    private val gate: DaltadexGate,
    private val newLaunchId: () -> String = { randomLaunchId() },
) : DaltadexEntryPoint {
    // Checks only the gate; screen conditions are checked in button.
    override fun isAvailable(mode: SearchMode): Boolean = gate.hiddenReason(mode) == null

    override fun button(
        entry: EntryPoint,
        subject: SearchSubject,
        context: ScreenContext,
    ): SmartSearchButton {
        // Throws IllegalArgumentException when the modes differ.
        require(subject.mode == entry.mode) {
            "Для ${entry.name} нужен объект режима ${entry.mode}, а не ${subject.mode}"
        }

        val targets = subject.targets()
        // A gate reason wins; after that the first matching condition, in this order, gives the
        // reason.
        val hidden =
            gate.hiddenReason(entry.mode)
                ?: when {
                    // При сортировке реестра по сектору кнопка скрыта.
                    entry.hiddenInSectorSort && context.registrySortedBySector ->
                        HiddenReason.SECTOR_SORT

                    // Вход из инвентаризации доступен только когда она в работе.
                    entry.requiresInWork && !context.inventoryInWork -> HiddenReason.NOT_IN_WORK

                    // Поиск товара - только для обуви.
                    subject is SearchSubject.Product && !subject.product.isShoes ->
                        HiddenReason.NOT_SHOES

                    // This checks only that a valid target exists. The SearchRequest below
                    // receives the targets unfiltered.
                    validSearchTargets(targets, entry.mode).isEmpty() -> HiddenReason.NO_TARGETS
                    else -> null
                }

        return if (hidden != null) {
            SmartSearchButton.Hidden(hidden)
        } else {
            SmartSearchButton.Visible(
                SearchLaunch(
                    id = newLaunchId(),
                    entry = entry,
                    request = SearchRequest(entry.mode, targets, entry.origin),
                    // Сектор передаётся, только если поиск начат из сектора.
                    sectorId = (subject as? SearchSubject.Sector)?.sectorId,
                ),
            )
        }
    }
}

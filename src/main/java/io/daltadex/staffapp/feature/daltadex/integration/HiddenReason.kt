package io.daltadex.staffapp.feature.daltadex.integration

/** Причина, по которой [DaltadexEntryPoint.button] скрывает вход. */
enum class HiddenReason {
    /**
     * DefaultDaltadexEntryPoint sets only the last four itself, and a reason from
     * DaltadexGate.hiddenReason takes precedence over them.
     */
    DISABLED,

    MODE_DISABLED,

    PLATFORM,

    DEVICE_UNSUPPORTED,

    LICENSE,

    MODEL,

    /** Умный поиск товара доступен только для обуви. */
    NOT_SHOES,

    /** Вход скрыт при сортировке реестра по сектору. */
    SECTOR_SORT,

    /** Инвентаризация не в работе. */
    NOT_IN_WORK,

    /** Нет допустимых целей поиска. */
    NO_TARGETS,

}

package io.daltadex.sdk.license

import io.daltadex.sdk.recognizer.LicenseStatus

/**
 * Результат проверки лицензии.
 *
 * @property status состояние лицензии.
 * @property licensee владелец лицензии.
 * @property edition редакция из ключа.
 * @property expiresEpochDay дата окончания (дней с эпохи), если она есть в ключе.
 * @property reason причина отказа — текст для пользователя, если лицензия `INVALID` или `EXPIRED`.
 */
public data class License(
    public val status: LicenseStatus,
    public val licensee: String? = null,
    public val edition: String? = null,
    public val expiresEpochDay: Long? = null,
    public val reason: String? = null,
) {
    /** Разрешено ли распознавание с такой лицензией. */
    public val allowsRecognition: Boolean
        get() = status == LicenseStatus.EVALUATION ||
            status == LicenseStatus.VALID ||
            status == LicenseStatus.EXPIRING_SOON ||
            status == LicenseStatus.GRACE
}

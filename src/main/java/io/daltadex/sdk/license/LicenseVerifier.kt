/*
 * Checks a license key string offline and turns it into a License. verify sends blank keys
 * straight to EVALUATION; otherwise verifiedPayload splits the key, decodes both parts, checks the
 * Ed25519 signature against trustedKeys and parses the payload into a field map, which evaluate
 * then matches against the application id and the expiry date. Dates are compared as whole days
 * since the epoch, from parseIsoDate for the key and from the injected todayEpochDay for now, so
 * tests can fix the current day.
 */
package io.daltadex.sdk.license

import io.daltadex.sdk.crypto.Ed25519
import io.daltadex.sdk.crypto.Encoding
import io.daltadex.sdk.recognizer.LicenseStatus
import kotlin.time.Clock

/**
 * Офлайн-проверка лицензионного ключа.
 *
 * Ключ — `ZL1.<payload-base64url>.<signature-base64url>`. Payload — строки `поле=значение`;
 * подпись Ed25519 покрывает префикс и payload. Проверка не требует сети.
 */
public class LicenseVerifier(
    trustedPublicKeys: List<ByteArray> = defaultTrustedKeys(),
    private val todayEpochDay: () -> Long = { systemEpochDay() },
) {

    // toList copies the list, so later changes to the caller's list do not change the key set; the
    // byte arrays inside are shared, not copied.
    private val trustedKeys: List<ByteArray> = trustedPublicKeys.toList()

    /**
     * [licenseKey] — вся строка ключа (или `null`/пустая для пробного периода);
     * [applicationId] — пакет текущего приложения.
     */
    public fun verify(licenseKey: String?, applicationId: String): License {
        // Null, empty or whitespace-only keys are not errors: they yield EVALUATION with every
        // other field null.
        if (licenseKey.isNullOrBlank()) {
            return License(LicenseStatus.EVALUATION)
        }
        // A Rejected payload returns INVALID with its reason at once; only a payload whose
        // signature checked out reaches evaluate.
        val payload = when (val verified = verifiedPayload(licenseKey.trim())) {
            is Payload.Rejected -> return invalid(verified.reason)
            is Payload.Fields -> verified.values
        }
        return evaluate(payload, applicationId)
    }

    private sealed interface Payload {
        class Fields(val values: Map<String, String>) : Payload
        class Rejected(val reason: String) : Payload
    }

    private fun verifiedPayload(key: String): Payload {
        val parts = key.split('.')
        // The key needs exactly three dot-separated parts, so an extra part or a wrong prefix is
        // rejected before any decoding.
        if (parts.size != 3 || parts[0] != PREFIX) {
            return Payload.Rejected("Неверный формат ключа")
        }
        val payloadBytes = Encoding.fromBase64Url(parts[1])
        val signature = Encoding.fromBase64Url(parts[2])
        if (payloadBytes == null || signature == null) {
            return Payload.Rejected("Ключ не в base64url")
        }
        // The signature covers the prefix and the payload text exactly as written in the key, not
        // the decoded bytes, so a payload re-encoded in another way no longer verifies.
        val signed = "$PREFIX.${parts[1]}".encodeToByteArray()
        // One matching key is enough; with an empty key list any returns false and every key is
        // rejected.
        val signatureValid = trustedKeys.any { Ed25519.verify(it, signed, signature) }
        if (!signatureValid) {
            return Payload.Rejected("Подпись лицензии не сходится")
        }
        val fields = payloadBytes.decodeToString()
            .lineSequence()
            .mapNotNull { line ->
                val idx = line.indexOf('=')
                // idx > 0 drops lines without '=' and lines that start with '='; the value keeps
                // everything after the first '=', so "a=b=c" gives a to "b=c". For repeated names
                // toMap keeps the last one.
                if (idx > 0) line.substring(0, idx) to line.substring(idx + 1) else null
            }
            .toMap()
        return Payload.Fields(fields)
    }

    private fun evaluate(fields: Map<String, String>, applicationId: String): License {
        // A missing or blank applicationIds field gives an empty list, which matches no
        // application, so the license is INVALID.
        val appIds = fields["applicationIds"]
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            .orEmpty()
        if (appIds.none { matches(it, applicationId) }) {
            return invalid("Лицензия выдана другому приложению")
        }
        val expires = fields["expires"]?.let { parseIsoDate(it) }
            ?: return invalid("Нет срока действия")

        // With WARNING_DAYS and GRACE_DAYS at 30: 45 days left gives VALID, 10 gives
        // EXPIRING_SOON, -5 gives GRACE and -31 gives EXPIRED.
        val daysLeft = expires - todayEpochDay()
        val status = when {
            daysLeft >= WARNING_DAYS -> LicenseStatus.VALID
            daysLeft >= 0 -> LicenseStatus.EXPIRING_SOON
            daysLeft >= -GRACE_DAYS -> LicenseStatus.GRACE
            else -> LicenseStatus.EXPIRED
        }
        return License(
            status = status,
            licensee = fields["licensee"],
            edition = fields["edition"],
            expiresEpochDay = expires,
            reason = if (status == LicenseStatus.EXPIRED) "Истёк льготный период" else null,
        )
    }

    private fun invalid(reason: String): License = License(LicenseStatus.INVALID, reason = reason)

    // "x.y.*" becomes the prefix "x.y." and matches "x.y.app" but not "x.y" itself; patterns
    // without ".*" must match exactly.
    private fun matches(pattern: String, applicationId: String): Boolean =
        if (pattern.endsWith(".*")) applicationId.startsWith(pattern.dropLast(1)) else pattern == applicationId

    public companion object {
        /** Префикс ключа. */
        public const val PREFIX: String = "ZL1"

        /** За столько дней до окончания лицензия получает статус `EXPIRING_SOON`. */
        public const val WARNING_DAYS: Int = 30

        /** Сколько дней после окончания действует льготный период (`GRACE`). */
        public const val GRACE_DAYS: Int = 30

        private const val MONTHS: Int = 12

        private const val SECONDS_PER_DAY: Long = 86400L

        /** Доверенные ключи, зашитые при сборке; см. [LicenseTrustAnchors]. */
        public fun defaultTrustedKeys(): List<ByteArray> =
            LicenseTrustAnchors.PUBLIC_KEYS_HEX.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { requireNotNull(Encoding.fromHex(it)) { "Некорректный ключ лицензий в сборке" } }

        /** `2026-12-31` → дней с эпохи. */
        public fun parseIsoDate(text: String): Long? {
            // Only the exact yyyy-mm-dd form is accepted after trimming; month 13 or 2025-02-29
            // returns null, which evaluate reports as no expiry.
            val match = Regex("""(\d{4})-(\d{2})-(\d{2})""").matchEntire(text.trim()) ?: return null
            val (y, m, d) = match.destructured.toList().map { it.toInt() }
            if (m !in 1..MONTHS || d !in 1..daysInMonth(y, m)) return null
            return daysFromCivil(y, m, d)
        }

        // -------------------------------------------------------------------------------------
        // civil-календарь: перевод даты григорианского календаря в дни с эпохи
        // -------------------------------------------------------------------------------------

        private fun daysInMonth(year: Int, month: Int): Int = when (month) {
            // Gregorian leap rule: 2024 and 2000 get 29 days, 1900 gets 28.
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }

        /**
         * Years are counted from March, so February comes last and each 400-year era holds 146097
         * days. Trace 1970-01-01: y=1969, era=4, yoe=369, doy=306, doe=135080, and
         * 4*146097+135080-719468 gives 0.
         */
        private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
            val y = (if (month <= 2) year - 1 else year).toLong()
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = y - era * 400
            val doy = ((153 * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1).toLong()
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return era * 146097 + doe - 719468
        }

        internal fun systemEpochDay(): Long {
            val seconds = Clock.System.now().epochSeconds
            val days = seconds / SECONDS_PER_DAY
            // floor, а не truncate — для дат до 1970 года это разные числа
            return if (seconds < 0 && days * SECONDS_PER_DAY != seconds) days - 1 else days
        }
    }
}

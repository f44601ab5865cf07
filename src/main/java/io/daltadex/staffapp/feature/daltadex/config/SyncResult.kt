package io.daltadex.staffapp.feature.daltadex.config

import io.daltadex.sdk.recognizer.ModelLoadFailure

/** Итог синхронизации модели. */
sealed interface SyncResult {
    /** Эта версия уже активна — ничего не делали. */
    data class UpToDate(val version: String?) : SyncResult

    /** Есть новая модель, но сеть не позволяет её скачать — ждём подходящей сети. */
    data object WaitingForUnmetered : SyncResult

    /** Модель установлена. */
    data class Installed(val version: String) : SyncResult

    /** Временная ошибка сервера или загрузки — стоит повторить. */
    data class Retry(val reason: String) : SyncResult

    /** Модель отклонена. */
    data class Rejected(val failure: ModelLoadFailure, val message: String) : SyncResult

    /** Сервер сообщил, что модели нет — оставляем текущую. */
    data object NoModel : SyncResult
}

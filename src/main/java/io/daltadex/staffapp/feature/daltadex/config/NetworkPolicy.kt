package io.daltadex.staffapp.feature.daltadex.config

/** Политика сети для скачивания моделей. */
interface NetworkPolicy {
    /**
     * `true` — можно скачивать тяжёлые байты модели.
     * Иначе модель ждёт подходящей сети.
     */
    fun canDownloadModels(): Boolean
}

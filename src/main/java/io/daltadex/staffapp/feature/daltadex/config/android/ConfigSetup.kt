package io.daltadex.staffapp.feature.daltadex.config.android

import io.daltadex.sdk.model.ModelManager
import io.daltadex.staffapp.feature.daltadex.config.DeviceQuery
import io.daltadex.staffapp.feature.daltadex.config.SyncResult

/**
 * Everything needed to bootstrap Daltadex once.
 *
 * @param baseUrl origin of the config service.
 * @param token suspending token provider.
 * @param query current device state (store/platform/versions/device).
 * @param modelManager optional: provide the SDK's manager to enable model
 *   orchestration; null syncs config only.
 * @param syncIntervalMin background sync cadence in minutes (WorkManager floor is 15 min).
 * @param onModelResult optional callback for model sync outcomes.
 */
class ConfigSetup(
    val baseUrl: String,
    val token: suspend () -> String?,
    val query: () -> DeviceQuery,
    val modelManager: (() -> ModelManager)? = null,
    val syncIntervalMin: Long = SYNC_INTERVAL_MIN,
    val onModelResult: (SyncResult) -> Unit = {},
) {
    companion object {
        /**
         * The default of 60 minutes gives one background sync per hour, above the 15-minute
         * WorkManager floor.
         */
        const val SYNC_INTERVAL_MIN: Long = 60
    }
}

package io.daltadex.staffapp.feature.daltadex.config

/** Параметры клиента, передаваемые в запросе конфигурации. */
data class DeviceQuery(
    val storeId: String,
    val appVersion: String,
    val sdkVersion: String,
    val deviceModel: String,
    val deviceId: String,
    val platform: String = "android",
) {
    /** Ключ кеша: кеш привязан ко всем параметрам запроса, а не только к storeId. */
    internal val cacheKey: String
        get() = listOf(platform, storeId, appVersion, sdkVersion, deviceModel, deviceId).joinToString("|")
}

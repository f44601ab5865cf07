package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.app.Application
import android.os.Build
import io.daltadex.sdk.core.DaltadexSdk
import io.daltadex.sdk.core.createVisualDigitRecognizer
import io.daltadex.sdk.recognizer.DaltadexSdkInfo
import io.daltadex.staffapp.feature.daltadex.config.DeviceQuery
import io.daltadex.staffapp.feature.daltadex.config.android.ConfigSetup
import io.daltadex.staffapp.feature.daltadex.config.android.DaltadexConfig
import io.daltadex.staffapp.feature.daltadex.integration.TargetFreshness
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexConfigSource
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexFeatureConfig
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexIntegration
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexSetup
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchUiConfig
import io.daltadex.staffapp.feature.daltadex.telemetry.TelemetryEnvironment
import io.daltadex.staffapp.feature.daltadex.telemetry.android.HttpEventTransport
import io.daltadex.staffapp.feature.daltadex.telemetry.android.TelemetrySetup
import io.daltadex.staffapp.feature.daltadex.telemetry.android.DaltadexTelemetry

/**
 * The shell builds the telemetry and config singletons once, wires them to shell data, and
 * re-installs the SDK over them when a developer flips a setting at runtime.
 */
class MpsShellApp : Application() {
    /**
     * Created on first access, and reinstall() reads it.
     */
    internal val settings: ShellSettings by lazy { ShellSettings(this) }

    /**
     * Both are assigned in onCreate before reinstall() reads them; calling reinstall() earlier
     * would throw.
     */
    private lateinit var telemetry: DaltadexTelemetry
    private lateinit var remoteConfig: DaltadexConfig

    override fun onCreate() {
        super.onCreate()
        // Removes the history prefs left by earlier builds; a no-op on a clean install.
        deleteSharedPreferences(LEGACY_HISTORY_PREFS)
        // A run on this machine names its stand-in server in this property; otherwise API_URL.
        val apiUrl = System.getProperty(API_URL_PROPERTY) ?: API_URL
        telemetry =
            DaltadexTelemetry.install(
                this,
                TelemetrySetup(
                    environment = {
                        TelemetryEnvironment(
                            ShellData.STORE_ID,
                            ShellData.EMPLOYEE_ID,
                            packageManager.getPackageInfo(packageName, 0).versionName ?: "dev",
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                        )
                    },
                    deviceId = { ShellData.DEVICE_ID },
                    transport = HttpEventTransport(baseUrl = apiUrl, token = { null }),
                ),
            )
        remoteConfig =
            DaltadexConfig.install(
                this,
                ConfigSetup(
                    baseUrl = apiUrl,
                    token = { null },
                    query = {
                        DeviceQuery(
                            storeId = ShellData.STORE_ID,
                            // Same source the telemetry environment uses for the app version.
                            appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "dev",
                            sdkVersion = DaltadexSdkInfo.VERSION,
                            deviceModel = Build.MODEL,
                            deviceId = ShellData.DEVICE_ID,
                        )
                    },
                    modelManager = { DaltadexSdk.modelManager },
                ),
            )

        // This must stay after both assignments above, because the install reads telemetry and
        // remoteConfig.
        reinstall()
    }

    /**
     * (Re-)installs the SDK from the current settings. The feature flag and engine choice are taken
     * at install time; the stale setting is read each time the SDK asks for freshness.
     */
    internal fun reinstall(): DaltadexIntegration {
        // Read once here so the recognizer lambda keeps the engine chosen at install time, even if
        // the setting later flips.
        val fake = settings.fakeEngine
        // Built once per install; the config source always returns this same snapshot.
        val config = DaltadexFeatureConfig(enabled = settings.featureEnabled)
        return DaltadexIntegration.install(
            this,
            DaltadexSetup(
                config = DaltadexConfigSource { config },
                recognizerFactory = { if (fake) ScriptedRecognizer(ShellData.scene) else createVisualDigitRecognizer() },
                freshness = TargetFreshness { _, _ -> !settings.simulateStale },
                searchUiConfig = SearchUiConfig(soundEnabled = settings.soundEnabled),
                telemetry = telemetry,
                // Server config is only handed over when the setting is on.
                remoteConfig = remoteConfig.takeIf { settings.serverConfig },
            ),
        )
    }

    /**
     * API_URL is the emulator's alias for the host machine, so it only reaches the host from an
     * emulator; the system property API_URL_PROPERTY, when set, replaces it.
     */
    private companion object {
        // The emulator's alias for the development machine.
        const val API_URL = "http://10.0.2.2:8080"
        const val API_URL_PROPERTY = "daltadex.apiUrl"
        const val LEGACY_HISTORY_PREFS = "daltadex_history"
    }
}

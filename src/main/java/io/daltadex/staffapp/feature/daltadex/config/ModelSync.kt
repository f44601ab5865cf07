package io.daltadex.staffapp.feature.daltadex.config

import io.daltadex.sdk.model.InstallResult
import io.daltadex.sdk.model.ModelManifestSignature
import io.daltadex.sdk.recognizer.ModelLoadFailure

/**
 * Синхронизирует локальную ML-модель с манифестом с сервера: проверяет подпись манифеста,
 * скачивает байты модели и передаёт их установщику.
 *
 * Решения (порядок ниже):
 *  1. назначенная версия уже активна → [SyncResult.UpToDate] (запроса к серверу нет);
 *  2. запрос манифеста: версия уже активна → no-op; нет модели → [SyncResult.NoModel];
 *  3. подпись невалидна → [SyncResult.Rejected] (модель **не** скачивается);
 *  4. сеть позволяет скачивание → скачать → установить.
 *
 * Если сеть не позволяет скачивать модели, возвращается [SyncResult.WaitingForUnmetered].
 *
 * Проверка подписи по умолчанию — [ModelManifestSignature.verify].
 */
class ModelSync(
    private val manifests: ManifestSource,
    private val downloader: ModelDownloader,
    private val installer: ModelInstaller,
    private val network: NetworkPolicy,
    private val sdkVersion: String,
    private val verify: (ModelManifest) -> Boolean = { ModelManifestSignature.verify(it.signedPayload, it.signature) },
) {

    suspend fun sync(assignment: ModelAssignment): SyncResult {
        val active = installer.activeVersion()

        // (1) Если назначенная версия уже активна — запроса к серверу нет.
        if (assignment.version != null && assignment.version == active) {
            // A null assignment version never matches here, so a manifest request is always made
            // for it.
            return SyncResult.UpToDate(active)
        }

        // (2) Спросить сервер о манифесте.
        return when (val response = manifests.fetch(assignment.version, sdkVersion)) {
            // The installer is not touched, so whatever model is active stays active.
            ManifestResponse.NotFound -> SyncResult.NoModel
            is ManifestResponse.Failed -> SyncResult.Retry(response.reason)
            is ManifestResponse.Found -> apply(response.manifest, active)
        }
    }

    // The signature is checked before the network policy, so a bad manifest is rejected even on a
    // network that cannot download.
    private suspend fun apply(manifest: ModelManifest, active: String?): SyncResult {
        // (2) Уже активна — no-op.
        if (manifest.modelVersion == active) return SyncResult.UpToDate(active)
        // (3) Невалидная подпись — штатный отказ, модель не скачиваем.
        if (!verify(manifest)) {
            return SyncResult.Rejected(
                ModelLoadFailure.SIGNATURE,
                "Подпись манифеста ${manifest.modelVersion} неверна",
            )
        }
        // (4) Сеть не позволяет скачивать тяжёлые байты — ждём подходящей сети.
        if (!network.canDownloadModels()) return SyncResult.WaitingForUnmetered
        return download(manifest)
    }

    // A failed download becomes Retry; nothing is installed and discard is not called.
    private suspend fun download(manifest: ModelManifest): SyncResult =
        when (val result = downloader.download(manifest)) {
            is DownloadResult.Failed -> SyncResult.Retry(result.reason)
            is DownloadResult.Complete -> install(manifest, result.bytes)
        }

    private fun install(manifest: ModelManifest, bytes: ByteArray): SyncResult {
        // The install result is taken before discard runs, so the cache is cleared on every
        // install outcome.
        val result = installer.install(bytes, manifest.sha256)
        // Чистим кэш загрузки при любом исходе установки.
        downloader.discard(manifest)
        // If the installer finds the version already active, this reports UpToDate, not Installed.
        return when (result) {
            is InstallResult.Installed -> SyncResult.Installed(result.version)
            is InstallResult.AlreadyActive -> SyncResult.UpToDate(result.version)
            is InstallResult.Rejected -> SyncResult.Rejected(result.reason, result.message)
        }
    }
}

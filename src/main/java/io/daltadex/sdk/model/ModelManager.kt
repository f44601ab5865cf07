package io.daltadex.sdk.model

import io.daltadex.sdk.crypto.Encoding
import io.daltadex.sdk.crypto.Sha256
import io.daltadex.sdk.recognizer.DaltadexSdkInfo
import io.daltadex.sdk.recognizer.ModelLoadFailure
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.sdk.recognizer.RecognizerException

/**
 * Установленная модель и её фолбэк. В [storage] лежит одна установленная модель
 * (контейнер и её версия); [fallbackLoader] отдаёт встроенную модель или `null`, если её нет.
 *
 * Каждый контейнер проверяется ключами [ModelTrustAnchors] и версией SDK.
 */
public class ModelManager(
    private val storage: ModelStorage,
    private val fallbackLoader: () -> ByteArray?,
) {
    private val trustedKeys: List<ByteArray> = ModelTrustAnchors.keys()

    // Versions reported broken in this process; loadActive skips them.
    private val broken = HashSet<String>()

    /**
     * Активная модель: установленная, иначе встроенная. Версии, помеченные [reportBroken],
     * пропускаются.
     *
     * @throws RecognizerException MODEL_LOAD_FAILED с причиной, если загрузить нечего.
     */
    @Synchronized
    public fun loadActive(): ModelBundle {
        var failure: ModelFormatException? = null
        // The built-in model is read only when the installed one is missing or unusable.
        for (loader in listOf({ storage.read(MODEL) }, fallbackLoader)) {
            val bytes = loader() ?: continue
            val bundle = try {
                ModelContainer.parse(bytes, trustedKeys, DaltadexSdkInfo.VERSION)
            } catch (e: ModelFormatException) {
                failure = e
                continue
            }
            if (bundle.version !in broken) return bundle
        }
        throw RecognizerException(
            RecognizerErrorCode.MODEL_LOAD_FAILED,
            failure?.message ?: "Нет пригодной модели",
            reason = failure?.failure ?: ModelLoadFailure.FILE,
            cause = failure,
        )
    }

    /** Помечает версию сломанной; установленная модель этой версии удаляется. */
    @Synchronized
    public fun reportBroken(version: String) {
        broken += version
        if (activeVersion() == version) {
            storage.delete(MODEL)
            storage.delete(VERSION)
        }
    }

    /** Версия установленной модели или пустая строка, если модель не установлена. */
    @Synchronized
    public fun activeVersion(): String = storage.read(VERSION)?.decodeToString().orEmpty()

    /**
     * Проверяет SHA-256 [bytes] по [sha256] (hex), подпись и совместимость контейнера и делает
     * его активной моделью.
     */
    @Synchronized
    public fun install(bytes: ByteArray, sha256: String): InstallResult {
        if (!Encoding.hex(Sha256.hash(bytes)).equals(sha256, ignoreCase = true)) {
            return InstallResult.Rejected(ModelLoadFailure.FILE, "SHA-256 модели не совпадает")
        }
        val bundle = try {
            ModelContainer.parse(bytes, trustedKeys, DaltadexSdkInfo.VERSION)
        } catch (e: ModelFormatException) {
            return InstallResult.Rejected(e.failure, e.message.orEmpty())
        }
        if (bundle.version == activeVersion()) return InstallResult.AlreadyActive(bundle.version)
        storage.write(MODEL, bytes)
        storage.write(VERSION, bundle.version.encodeToByteArray())
        return InstallResult.Installed(bundle.version)
    }

    private companion object {
        const val MODEL = "active.zmodel"
        const val VERSION = "active.version"
    }
}

package io.daltadex.sdk.model

/** Распакованные данные модели: манифест, байты весов и SHA-256 контейнера. */
class ModelBundle(val spec: ModelSpec, val detector: ByteArray, val recognizer: ByteArray, val sha256: String) {
    /**
     * Taken from the manifest, so bundle and spec versions always agree.
     */
    val version: String get() = spec.version
}

package io.daltadex.staffapp.feature.daltadex.camera

import io.daltadex.sdk.recognizer.ImageFrame

import java.util.concurrent.atomic.AtomicReference

/**
 * Кадр источника с контрактом **ровно одного** release.
 *
 * - [release] идемпотентен — второй и последующие вызовы no-op;
 * - после фактического release [isReleased] возвращает `true`.
 */
class SourceFrame(
    val frame: ImageFrame,
    release: () -> Unit,
) {
    private val releaseAction = AtomicReference(release)

    val isReleased: Boolean
        get() = releaseAction.get() == null

    /** Возвращает `true`, если этот вызов действительно освободил кадр. */
    fun release(): Boolean {
        // getAndSet(null) hands the action to exactly one caller, even across threads; every later
        // call sees null and returns false.
        val action = releaseAction.getAndSet(null) ?: return false
        action()
        return true
    }

    override fun toString(): String =
        "SourceFrame(timestampNs=${frame.timestampNs}, released=$isReleased)"
}

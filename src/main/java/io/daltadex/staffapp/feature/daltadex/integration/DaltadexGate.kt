package io.daltadex.staffapp.feature.daltadex.integration

import io.daltadex.sdk.recognizer.DeviceSupport
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEvent
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener
import io.daltadex.staffapp.feature.daltadex.search.core.DaltadexError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Resolves visibility of the module for a specific [SearchMode]. Decides by three independent
 * inputs — platform capability, host config, and runtime state — and keeps the rule for which
 * errors block the module in one place.
 */
class DaltadexGate(
    private val config: DaltadexConfigSource,
    private val platformSupported: Boolean,
) {
    /**
     * Null while unblocked. Only block writes it and never resets it to null, so once it is set,
     * every allowed mode stays hidden for this gate's lifetime.
     */
    private val blocked = MutableStateFlow<HiddenReason?>(null)

    /** Current runtime blocking reason, or null. */
    val blockedReason: StateFlow<HiddenReason?> = blocked.asStateFlow()

    /** Why [mode] is hidden, or null if visible. The more "structural" reasons take precedence over the runtime "blocked". */
    fun hiddenReason(mode: SearchMode): HiddenReason? {
        // The config is read once here so all three checks see the same snapshot.
        val current = config.current()
        // Branch order sets precedence. For example, an unsupported platform with a disabled
        // config reports PLATFORM, not DISABLED.
        return when {
            !platformSupported -> HiddenReason.PLATFORM
            !current.enabled -> HiddenReason.DISABLED
            mode !in current.modes -> HiddenReason.MODE_DISABLED
            else -> blocked.value
        }
    }

    fun onDeviceSupport(support: DeviceSupport) {
        // Other support values leave the gate unchanged; reported support never clears a block.
        if (support == DeviceSupport.UNSUPPORTED) block(HiddenReason.DEVICE_UNSUPPORTED)
    }

    /**
     * Blocks the module on [DaltadexError.DeviceUnsupported], [DaltadexError.LicenseInvalid] and
     * [DaltadexError.ModelLoadFailed]; other errors are ignored.
     */
    fun onError(error: DaltadexError) {
        when (error) {
            DaltadexError.DeviceUnsupported -> block(HiddenReason.DEVICE_UNSUPPORTED)
            DaltadexError.LicenseInvalid -> block(HiddenReason.LICENSE)
            DaltadexError.ModelLoadFailed -> block(HiddenReason.MODEL)
            else -> Unit
        }
    }

    /**
     * [SessionEventListener] that routes [SessionEvent.Failure] to [onError].
     */
    fun sessionListener(): SessionEventListener = SessionEventListener { event ->
        if (event is SessionEvent.Failure) onError(event.error)
    }

    /**
     * compareAndSet is atomic, so concurrent errors still leave exactly one reason.
     */
    private fun block(reason: HiddenReason) {
        // The first reason sticks; later errors do not overwrite it.
        blocked.compareAndSet(null, reason)
    }
}

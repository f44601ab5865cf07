package io.daltadex.sdk.core

/**
 * Сведения об устройстве. Платформа заполняет то, что умеет получить;
 * [UNKNOWN] — пустые значения.
 */
public class DeviceInfo(
    public val totalRamMb: Long? = null,
    public val osBuild: String = "",
) {
    public companion object {
        /**
         * Shared instance with null RAM and empty build, used as the default device.
         */
        public val UNKNOWN: DeviceInfo = DeviceInfo()
    }
}

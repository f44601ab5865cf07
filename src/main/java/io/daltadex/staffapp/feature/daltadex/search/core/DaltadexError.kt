package io.daltadex.staffapp.feature.daltadex.search.core

/**
 * Прикладная ошибка функции поиска. [code] — стабильный код для телеметрии и экрана ошибки:
 * группа (IMG — кадр, CAM — камера, DEV — устройство, MDL — модель, LIC — лицензия,
 * SYS — система) и номер.
 */
enum class DaltadexError(val code: String) {
    TooDark("IMG_01"),
    Glare("IMG_02"),
    Blur("IMG_03"),
    TooFar("IMG_04"),
    TooSkewed("IMG_05"),
    CameraPermissionDenied("CAM_01"),
    CameraPermissionBlocked("CAM_02"),
    CameraBusy("CAM_03"),
    CameraUnavailable("CAM_04"),
    CameraInterrupted("CAM_05"),
    CameraNoFrames("CAM_06"),
    DeviceUnsupported("DEV_01"),
    LowBattery("DEV_02"),
    DeviceOverheated("DEV_03"),
    DeviceDegraded("DEV_04"),
    LowMemory("DEV_05"),
    ModelLoadFailed("MDL_01"),
    ModelCorrupted("MDL_02"),
    ModelIncompatible("MDL_03"),
    LicenseInvalid("LIC_01"),
    ClockChanged("SYS_01"),
    OutOfMemory("SYS_02"),
    EngineCrashed("SYS_03"),
}

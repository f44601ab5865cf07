package io.daltadex.staffapp.feature.daltadex.camera

/** Состояние камеры. */
enum class CameraAvailability {
    /** Запрошено открытие, ответа от камеры ещё нет. */
    OPENING,
    OPEN,
    DISABLED,
    IN_USE,
    FATAL,
}

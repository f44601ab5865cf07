package io.daltadex.staffapp.feature.daltadex.search.core

// Профиль устройства.
enum class DeviceProfile { HIGH, MID, LOW }

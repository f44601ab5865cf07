package io.daltadex.staffapp.feature.daltadex.camera.android

/** Сторона камеры, с которой берётся кадр анализа. */
enum class LensFacing { BACK, FRONT }

package io.daltadex.staffapp.feature.daltadex.camera.android

import android.media.MediaFormat

/** Угол поворота видео из формата дорожки; 0, если он не задан. */
internal fun MediaFormat.rotationDegrees(): Int =
    if (containsKey(MediaFormat.KEY_ROTATION)) getInteger(MediaFormat.KEY_ROTATION) else 0

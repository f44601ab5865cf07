package io.daltadex.staffapp.feature.daltadex.camera.android

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri

/**
 * Источник данных видеофайла для [VideoFileSource].
 *
 * Абстракция отдаёт не путь, а готовую настройку экстрактора.
 * [configure] вызывается на рабочем потоке воспроизведения.
 */
internal fun interface VideoDataSource {
    /**
     * Runs on the replay thread once per start; an IOException or RuntimeException thrown here
     * ends replay with a Failed stop.
     */
    fun configure(extractor: MediaExtractor)

    companion object {
        /** Файл по пути. */
        fun fromPath(path: String): VideoDataSource = VideoDataSource { it.setDataSource(path) }

        /** Файл по `content://`- или `file://`-URI. */
        fun fromUri(context: Context, uri: Uri): VideoDataSource =
            VideoDataSource { it.setDataSource(context, uri, null) }
    }
}

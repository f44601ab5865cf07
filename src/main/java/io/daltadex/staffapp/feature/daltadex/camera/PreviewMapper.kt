package io.daltadex.staffapp.feature.daltadex.camera

import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import kotlin.math.max
import kotlin.math.min

/**
 * Пересчитывает координаты между view-пикселями поверхности предпросмотра
 * и нормализованными координатами кадра.
 *
 * Размер кадра берётся в ориентированном виде ([ImageFrame.orientedWidth],
 * [ImageFrame.orientedHeight]); кадр масштабируется по [scaleType] и центрируется.
 * [scale], [offsetX], [offsetY] описывают это преобразование.
 *
 * [visibleRegion] — область кадра, попадающая в view: при FILL_CENTER кадр обрезается,
 * при FIT_CENTER виден целиком.
 */
class PreviewMapper(
    val frameWidth: Int,
    val frameHeight: Int,
    val viewWidth: Float,
    val viewHeight: Float,
    val scaleType: PreviewScaleType = PreviewScaleType.FILL_CENTER,
    /** Установите равным `previewMirrored XOR frame.mirrored`. */
    val mirrorX: Boolean = false,
) {
    /**
     * Sizes must be positive because scale divides by the frame size and toFrame divides by the
     * content size.
     */
    init {
        require(frameWidth > 0 && frameHeight > 0) {
            "Размер кадра должен быть положительным: ${frameWidth}x${frameHeight}"
        }
        require(viewWidth > 0f && viewHeight > 0f) {
            "Размер view должен быть положительным: ${viewWidth}x${viewHeight}"
        }
    }

    /** Коэффициент масштабирования кадра-к-view (одинаковый на обеих осях). */
    val scale: Float = when (scaleType) {
        // Example: a 1080x1920 frame in a 1080x1080 view. FILL gives scale 1 and offsetY -420. FIT
        // gives scale 0.5625, content 607.5x1080, and offsetX 236.25.
        PreviewScaleType.FILL_CENTER -> max(viewWidth / frameWidth, viewHeight / frameHeight)
        PreviewScaleType.FIT_CENTER -> min(viewWidth / frameWidth, viewHeight / frameHeight)
    }

    private val contentWidth = frameWidth * scale
    private val contentHeight = frameHeight * scale

    /** Сдвиг содержимого по `X` в view-пикселях. */
    val offsetX: Float = (viewWidth - contentWidth) / 2f

    /** Сдвиг содержимого по `Y` в view-пикселях. */
    val offsetY: Float = (viewHeight - contentHeight) / 2f

    /**
     * Прямоугольник в нормализованных координатах кадра, который попадает
     * в view (с учётом зеркалирования). Зажат в `[0, 1]`.
     */
    val visibleRegion: NormalizedRect = run {
        // Противоположные углы view → кадр; при зеркалировании X меняются местами, поэтому min/max.
        val a = toFrame(ViewPoint(0f, 0f))
        // This runs during construction, so it must stay declared after scale, the content sizes
        // and the offsets. In the FILL example above, top is 420/1920 = 0.21875 and bottom is
        // 1500/1920 = 0.78125.
        val b = toFrame(ViewPoint(viewWidth, viewHeight))
        NormalizedRect(
            left = min(a.x, b.x).coerceIn(0f, 1f),
            top = min(a.y, b.y).coerceIn(0f, 1f),
            right = max(a.x, b.x).coerceIn(0f, 1f),
            bottom = max(a.y, b.y).coerceIn(0f, 1f),
        )
    }

    /** Нормализованная точка кадра → точка в view-пикселях. */
    fun toView(point: NormalizedPoint): ViewPoint {
        // Mirroring happens in normalized space before scaling, so it flips around the content
        // centre, not the view centre.
        val nx = if (mirrorX) 1f - point.x else point.x
        return ViewPoint(nx * contentWidth + offsetX, point.y * contentHeight + offsetY)
    }

    /**
     * Нормализованный прямоугольник кадра → прямоугольник в view-пикселях. Обе опорные
     * точки отображаются, а результат упорядочивается до `left <= right` и `top <= bottom`
     * (зеркальный кадр меняет координаты X местами).
     */
    fun toView(rect: NormalizedRect): ViewRect {
        val a = toView(NormalizedPoint(rect.left, rect.top))
        val b = toView(NormalizedPoint(rect.right, rect.bottom))
        return ViewRect(
            left = min(a.x, b.x),
            top = min(a.y, b.y),
            right = max(a.x, b.x),
            bottom = max(a.y, b.y),
        )
    }

    /** Многоугольник кадра → view-пиксели, порядок сохранён. */
    fun toView(polygon: List<NormalizedPoint>): List<ViewPoint> = polygon.map(::toView)

    /**
     * Точка в view-пикселях → нормализованная точка кадра. Зажатие не производится:
     * точка вне видимого кадра возвращает значение, лежащее вне `[0, 1]`
     * (используется в [isInsideFrame]).
     */
    fun toFrame(point: ViewPoint): NormalizedPoint {
        val x = (point.x - offsetX) / contentWidth
        val y = (point.y - offsetY) / contentHeight
        // Mirroring is undone after removing offset and scale, which makes this the exact inverse
        // of toView.
        return NormalizedPoint(if (mirrorX) 1f - x else x, y)
    }

    /**
     * Прямоугольник в view-пикселях → нормализованный прямоугольник кадра без зажатия к
     * [visibleRegion].
     */
    fun toFrame(rect: ViewRect): NormalizedRect {
        val a = toFrame(ViewPoint(rect.left, rect.top))
        val b = toFrame(ViewPoint(rect.right, rect.bottom))
        return NormalizedRect(
            left = min(a.x, b.x),
            top = min(a.y, b.y),
            right = max(a.x, b.x),
            bottom = max(a.y, b.y),
        )
    }

    /** Попадает ли [point] в область кадра. */
    fun isInsideFrame(point: ViewPoint): Boolean {
        val p = toFrame(point)
        // The range is closed, so edge points count as inside. FIT_CENTER letterbox bars fall
        // outside.
        return p.x in 0f..1f && p.y in 0f..1f
    }

    /** `true`, когда [rect] (в нормализованных координатах кадра) полностью лежит в [visibleRegion]. */
    fun isFullyVisible(rect: NormalizedRect): Boolean =
        rect.left >= visibleRegion.left &&
            rect.top >= visibleRegion.top &&
            rect.right <= visibleRegion.right &&
            rect.bottom <= visibleRegion.bottom

    companion object {
        /**
         * Two mirrorings cancel each other, so the preview and frame flags are combined with xor.
         */
        fun forFrame(
            frame: ImageFrame,
            viewWidth: Float,
            viewHeight: Float,
            scaleType: PreviewScaleType = PreviewScaleType.FILL_CENTER,
            previewMirrored: Boolean = false,
        ): PreviewMapper = PreviewMapper(
            frameWidth = frame.orientedWidth,
            frameHeight = frame.orientedHeight,
            viewWidth = viewWidth,
            viewHeight = viewHeight,
            scaleType = scaleType,
            mirrorX = previewMirrored xor frame.mirrored,
        )
    }
}

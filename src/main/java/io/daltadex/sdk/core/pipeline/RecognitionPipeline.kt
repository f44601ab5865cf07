package io.daltadex.sdk.core.pipeline

import io.daltadex.sdk.core.frame.Letterbox
import io.daltadex.sdk.core.frame.Normalization
import io.daltadex.sdk.core.frame.OrientedSampler
import io.daltadex.sdk.core.frame.ReadableFrameBuffer
import io.daltadex.sdk.core.frame.warpCrop
import io.daltadex.sdk.core.geometry.Geometry
import io.daltadex.sdk.core.geometry.Homography
import io.daltadex.sdk.core.geometry.Point
import io.daltadex.sdk.core.runtime.InferenceSession
import io.daltadex.sdk.core.runtime.elementCount
import io.daltadex.sdk.model.ModelSpec
import io.daltadex.sdk.recognizer.DigitDetection
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.sdk.recognizer.NormalizedPoint
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.RecognitionOptions
import io.daltadex.sdk.recognizer.TextOrientation

import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Конвейер: детекция → блоки → чтение → CTC.
 *
 * Класс не владеет ни буфером кадра, ни сессиями: жизненный цикл у вызывающего.
 * Доступ к буферу во время [run] идёт через [BufferGuard].
 */
class RecognitionPipeline(
    private val spec: ModelSpec,
    private val detector: InferenceSession,
    private val recognizer: InferenceSession,
) {
    /** Сколько блоков детектора распознаём максимум; остальные отбрасываются. */
    var maxBoxes: Int = DbPostprocess.MAX_BOXES

    /** Тайминги последнего [run]. */
    var lastTimings: StageTimings? = null
        private set

    private val detW = spec.detectorInputWidth
    private val detH = spec.detectorInputHeight
    private val recW = spec.recognizerInputWidth
    private val recH = spec.recognizerInputHeight

    private val decoder = CtcDecoder(spec.alphabet)
    private val postprocess = DbPostprocess(spec.binarizeThreshold, spec.boxThreshold, spec.unclipRatio)

    // Буферы входов и выходов переиспользуются между вызовами.
    private val detInput = FloatArray(detW * detH * 3)
    /**
     * These buffers are shared across calls, so one instance serves one run at a time.
     */
    private val detOutput = FloatArray(detector.outputShape.elementCount())
    private val recInput = FloatArray(recW * recH * 3)
    private val recOutput = FloatArray(recognizer.outputShape.elementCount())

    private val mapW: Int
    private val mapH: Int

    init {
        val (w, h) = detectorMapSize(detector.outputShape)
        mapW = w
        mapH = h
    }

    /** Число шагов CTC: предпоследняя размерность выхода распознавателя. */
    private val steps = recognizer.outputShape[recognizer.outputShape.size - 2]

    private var recognizerRuns = 0

    suspend fun run(frame: ImageFrame, buffer: ReadableFrameBuffer, guard: BufferGuard, options: RecognitionOptions): List<DigitDetection> {
        val clock = StageClock()
        // Семплер учитывает поворот и зеркалирование кадра.
        val sampler = OrientedSampler(buffer, frame.rotationDegrees, frame.mirrored)
        val frameW = sampler.width.toFloat()
        val frameH = sampler.height.toFloat()
        val roi = frame.roi ?: NormalizedRect.FULL
        // Область интереса вписывается во вход детектора; letterbox переводит координаты обратно в кадр.
        val letterbox = Letterbox(roi.left * frameW, roi.top * frameH, roi.width * frameW, roi.height * frameH, detW, detH)
        // Отрицательный счётчик читателей означает, что буфер уже возвращён вызывающему.
        // withAccess takes a read slot only while the counter is non-negative and always releases
        // it, even if filling throws; it returns null without filling once the guard is closed.
        val filled = guard.withAccess { letterbox.fill(sampler, Normalization.DETECTOR, detInput) } != null
        // The counter was already negative, so the frame was never read; the run ends with a
        // CancellationException before any inference.
        if (!filled) throw bufferReleased()
        val preprocessMs = clock.lap()

        detector.run(detInput, detOutput)
        val detectorMs = clock.lap()
        currentCoroutineContext().ensureActive()

        // Scale from probability-map cells to detector input pixels, e.g. input width 640 and map
        // width 160 give 4.
        val mapToInput = detW.toFloat() / mapW
        val minConfidence = options.minConfidence ?: spec.minConfidence

        // Блоки распознаются друг за другом.
        val candidates = ArrayList<Candidate>()
        // Boxes past maxBoxes, in the order postprocess returns them, are never recognized.
        val boxes = postprocess.run(detOutput, mapW, mapH).take(maxBoxes)
        val postprocessMs = clock.lap()
        // Counts recognizer invocations of this run only; a box read in both directions counts
        // twice.
        recognizerRuns = 0
        for (box in boxes) {
            currentCoroutineContext().ensureActive()
            val corners = box.rect.corners().map {
                Point(letterbox.toFrameX(it.x * mapToInput), letterbox.toFrameY(it.y * mapToInput))
            }
            recognizeBox(corners, sampler, guard, options, minConfidence)?.let(candidates::add)
        }
        val recognitionMs = clock.lap()
        lastTimings = StageTimings(
            preprocessMs = preprocessMs,
            detectorMs = detectorMs,
            postprocessMs = postprocessMs,
            recognitionMs = recognitionMs,
            rawBoxes = boxes.size,
            recognizerRuns = recognizerRuns,
        )
        return suppressOverlaps(candidates).map { it.toDetection(frameW, frameH) }
    }

    /**
     * Читает блок в обоих направлениях и берёт более уверенное.
     *
     * Чтения ниже порога уверенности, с недопустимой длиной или с символами вне алфавита отвергаются.
     */
    private fun recognizeBox(
        corners: List<Point>,
        sampler: OrientedSampler,
        guard: BufferGuard,
        options: RecognitionOptions,
        minConfidence: Float,
    ): Candidate? {
        val direction = primaryReadingDirection(corners) ?: return null
        var best: Candidate? = null
        for (sign in listOf(1f, -1f)) {
            val dir = if (sign > 0) direction else direction * -1f
            val ordered = orderQuad(corners, dir)
            // Null only when the buffer is released; a degenerate quad yields an empty reading
            // with confidence 0 and the loop goes on.
            val decoded = readQuad(ordered, sampler, guard) ?: return null
            // best is set only by accepted readings, so a rejected first direction never blocks
            // the reverse one.
            if (best != null && decoded.confidence <= best.confidence) continue
            if (accepts(decoded, options, minConfidence)) {
                best = Candidate(decoded.text, decoded.confidence, ordered, orientationOf(dir))
            }
            // Основное направление читается первым; при уверенном чтении обратное не проверяем.
            if (best != null && best.confidence >= CONFIDENT) break
        }
        return best
    }

    private fun accepts(decoded: CtcDecoder.Decoded, options: RecognitionOptions, minConfidence: Float): Boolean =
        decoded.confidence >= minConfidence &&
            decoded.text.length in options.allowedLengths && decoded.text.all { it in options.alphabet }

    private fun readQuad(quad: List<Point>, sampler: OrientedSampler, guard: BufferGuard): CtcDecoder.Decoded? {
        // Гомография переводит координаты кропа распознавателя в координаты кадра.
        val destination = listOf(
            Point(0f, 0f), Point(recW.toFloat(), 0f),
            Point(recW.toFloat(), recH.toFloat()), Point(0f, recH.toFloat()),
        )
        // Вырожденный четырёхугольник к распознавателю не передаём. Возвращая нулевую
        // уверенность, сегмент отфильтровываем дальше, а не превращаем в исключение.
        val homography = Homography.fromCorrespondences(destination, quad) ?: return CtcDecoder.Decoded("", 0f)
        // Если буфер уже возвращён, блок не читаем.
        // Same read-slot protocol as in run; the crop is the only step here that reads the frame
        // buffer.
        val cropped = guard.withAccess {
            sampler.warpCrop(homography, recW, recH, Normalization.RECOGNIZER, recInput)
        } != null
        // A released buffer yields null, which makes recognizeBox drop the whole box rather than
        // score an empty reading.
        if (!cropped) return null
        recognizer.run(recInput, recOutput)
        recognizerRuns += 1
        return decoder.decode(recOutput, steps)
    }

    /** Жадное подавление пересечений: более уверенные кандидаты вытесняют пересекающиеся с ними. */
    private fun suppressOverlaps(candidates: List<Candidate>): List<Candidate> {
        val kept = ArrayList<Candidate>()
        // Sorting by confidence first means a weaker candidate never displaces a stronger
        // overlapping one.
        for (candidate in candidates.sortedByDescending(Candidate::confidence)) {
            // Strictly greater: a pair with IoU exactly NMS_IOU keeps both.
            if (kept.none { it.iou(candidate) > NMS_IOU }) {
                kept.add(candidate)
            }
        }
        return kept
    }

    private class Candidate(
        val text: String,
        val confidence: Float,
        val quad: List<Point>,
        val orientation: TextOrientation,
    ) {
        val minX = quad.minOf { it.x }
        val maxX = quad.maxOf { it.x }
        val minY = quad.minOf { it.y }
        val maxY = quad.maxOf { it.y }

        /**
         * Clamped to [0, 1], so corners mapped outside the frame land on its border.
         */
        private fun Float.asNormalizedX(frameW: Float): Float = (this / frameW).coerceIn(0f, 1f)
        private fun Float.asNormalizedY(frameH: Float): Float = (this / frameH).coerceIn(0f, 1f)

        fun toDetection(frameW: Float, frameH: Float) = DigitDetection(
            text = text,
            confidence = confidence,
            polygon = quad.map { NormalizedPoint(it.x.asNormalizedX(frameW), it.y.asNormalizedY(frameH)) },
            bbox = NormalizedRect(
                minX.asNormalizedX(frameW), minY.asNormalizedY(frameH),
                maxX.asNormalizedX(frameW), maxY.asNormalizedY(frameH),
            ),
            orientation = orientation,
        )

        /** IoU осевых ограничивающих прямоугольников. */
        fun iou(other: Candidate): Float {
            val ix = (minOf(maxX, other.maxX) - maxOf(minX, other.minX)).coerceAtLeast(0f)
            val iy = (minOf(maxY, other.maxY) - maxOf(minY, other.minY)).coerceAtLeast(0f)
            if (ix <= 0f || iy <= 0f) return 0f
            val intersection = ix * iy
            val union = (maxX - minX) * (maxY - minY) + (other.maxX - other.minX) * (other.maxY - other.minY) - intersection
            // Zero-area boxes give a zero union; returning 0 avoids dividing by it.
            return if (union <= 0f) 0f else intersection / union
        }
    }

    companion object {
        private const val HALF_QUADRANT = 45f
        private const val THREE_HALF_QUADRANTS = 135f

        // Допустимое отношение длинной стороны блока к короткой.
        const val MIN_ASPECT = 1.1f
        const val MAX_ASPECT = 8f

        // Минимальная короткая сторона блока в пикселях кадра.
        const val MIN_TEXT_HEIGHT_PX = 6f

        // Уверенность, после которой обратное направление не читаем.
        const val CONFIDENT = 0.9f

        // Порог IoU, выше которого кандидат подавляется.
        const val NMS_IOU = 0.7f

        /** Ширина и высота карты вероятностей детектора по форме его выхода. */
        fun detectorMapSize(shape: IntArray): Pair<Int, Int> = when {
            // The single channel tells the layouts apart; a shape with 1 at both index 1 and 3 is
            // read as [batch, height, width, channel].
            shape.size == 4 && shape[3] == 1 -> shape[2] to shape[1] // [batch, height, width, channel]
            shape.size == 4 && shape[1] == 1 -> shape[3] to shape[2] // [batch, channel, height, width]
            shape.size == 3 -> shape[2] to shape[1] // [batch, height, width]
            else -> throw IllegalArgumentException("Неподдерживаемая форма выхода детектора: ${shape.contentToString()}")
        }

        fun orderQuad(corners: List<Point>, direction: Point): List<Point> {
            // up is direction turned by 90°, so each corner is picked by its projection on the two
            // box axes. With direction (1, 0) the order is (minX, minY), (maxX, minY), (maxX,
            // maxY), (minX, maxY), matching destination in readQuad.
            val up = Point(-direction.y, direction.x)
            return listOf(
                corners.pickCorner(direction, up, 1f, 1f),
                corners.pickCorner(direction, up, -1f, 1f),
                corners.pickCorner(direction, up, -1f, -1f),
                corners.pickCorner(direction, up, 1f, -1f),
            )
        }

        private fun List<Point>.pickCorner(direction: Point, up: Point, a: Float, b: Float): Point =
            minBy { a * it.dot(direction) + b * it.dot(up) }

        /**
         * Направление вдоль длинной стороны блока; null, если блок слишком мал
         * или его пропорции не похожи на строку.
         */
        fun primaryReadingDirection(corners: List<Point>): Point? {
            // Assumes corners in perimeter order, so corners[1] and corners[3] are the two
            // neighbours of corners[0]. E.g. sides 120 and 20 give aspect 6, accepted; a 5 px
            // short side is rejected.
            val bottomA = corners[1] - corners[0]
            val bottomB = corners[3] - corners[0]
            val bottom = if (bottomA.length() >= bottomB.length()) bottomA else bottomB
            val shortSide = min(bottomA.length(), bottomB.length())
            if (shortSide < MIN_TEXT_HEIGHT_PX || bottom.length() / shortSide !in MIN_ASPECT..MAX_ASPECT) {
                return null
            }
            val direction = bottom * (1f / bottom.length())
            // The sign is fixed so the primary direction points right when mostly horizontal, or
            // down when mostly vertical; the reverse is tried second.
            val reads = if (abs(direction.x) > abs(direction.y)) direction.x > 0f else direction.y > 0f
            return if (reads) direction else direction * -1f
        }

        /** Полуинтервалы (−45°, 45°], (45°, 135°], (−135°, −45°]; остальное — перевёрнутый текст. */
        fun orientationOf(direction: Point): TextOrientation {
            val degrees = Geometry.angleDegrees(direction)
            return when {
                // Exactly 45° counts as UPRIGHT and exactly 135° as ROTATED_90; 180° falls to
                // ROTATED_180.
                degrees > -HALF_QUADRANT && degrees <= HALF_QUADRANT -> TextOrientation.UPRIGHT
                degrees > HALF_QUADRANT && degrees <= THREE_HALF_QUADRANTS -> TextOrientation.ROTATED_90
                degrees > -THREE_HALF_QUADRANTS && degrees <= -HALF_QUADRANT -> TextOrientation.ROTATED_270
                else -> TextOrientation.ROTATED_180
            }
        }
    }
}

/** Исключение для случая, когда буфер кадра уже возвращён вызывающему. */
fun bufferReleased(): CancellationException = CancellationException("Буфер кадра уже возвращён вызывающему")

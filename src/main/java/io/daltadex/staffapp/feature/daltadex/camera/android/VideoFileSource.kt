package io.daltadex.staffapp.feature.daltadex.camera.android

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import io.daltadex.sdk.recognizer.ImageFrame
import io.daltadex.staffapp.feature.daltadex.camera.FrameSink
import io.daltadex.staffapp.feature.daltadex.camera.FrameSource
import io.daltadex.staffapp.feature.daltadex.camera.FrameSourceStop
import io.daltadex.staffapp.feature.daltadex.camera.SourceFrame
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * [FrameSource] воспроизведения видеофайла.
 *
 * Декодирует первую видеодорожку файла через [MediaCodec] и отдаёт кадры приёмнику. Темп подачи
 * настраивается - [ReplayPacing.REAL_TIME] (кадры уходят с фактическим интервалом видео) либо
 * [ReplayPacing.AS_FAST_AS_POSSIBLE] (без пауз, следующий кадр после возврата предыдущего).
 *
 * PTS кадра переводятся в наносекунды метки кадра (`...Us -> ...ns`). Декодирование идёт на
 * собственном потоке; закрытие `Image` синхронизировано с `MediaCodec.release`.
 *
 * [start] бросает, если источник уже работает.
 *
 * @param dataSource откуда читать видео (файл, `content://`/`file://`-URI).
 * @param imageAdapter преобразует изображение декодера с заданным поворотом в кадр распознавания.
 * @param pacing темп подачи кадров.
 * @param rotationDegrees поворот для преобразования буфера декодера в координаты детектора.
 *   `null` - взять из MediaFormat. Задавать вручную, если в формате
 *   угла нет, а буфер фактически повёрнут.
 * @param releaseTimeoutMs сколько ждать возврата наружных кадров перед освобождением декодера.
 */
internal class VideoFileSource(
    private val dataSource: VideoDataSource,
    private val imageAdapter: (Image, Int) -> ImageFrame,
    private val pacing: ReplayPacing = ReplayPacing.REAL_TIME,
    private val rotationDegrees: Int? = null,
    private val releaseTimeoutMs: Long = DEFAULT_RELEASE_TIMEOUT_MS,
) : FrameSource {

    private val lock = Any()

    private var running = false
    private var thread: Thread? = null

    /** Запускает декодирование файла на собственном потоке. */
    override fun start(sink: FrameSink) =
        synchronized(lock) {
            // thread is cleared only when the decode loop ends, so start works again after that,
            // not merely after stop().
            check(thread == null) { "VideoFileSource \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d" }
            running = true
            // The worker's cleanup takes lock, so it cannot clear thread before this block assigns
            // it.
            val t = Thread({ decodeLoop(sink) }, "daltadex-video-replay")
            t.start()
            thread = t
        }

    /** Просит декодер остановиться; поток завершится на следующей итерации цикла декодирования. */
    override fun stop() = synchronized(lock) { running = false }

    /** Блокирует до завершения декодирования (файл до конца, запрос [stop] или ошибка). */
    fun join(timeoutMs: Long = 0L) {
        // The thread is read under lock but joined outside it, so the worker's cleanup, which
        // needs lock, is not blocked.
        val t = synchronized(lock) { thread } ?: return
        // A timeout of 0 waits without limit.
        t.join(timeoutMs)
    }

    private val isRunning: Boolean
        get() = synchronized(lock) { running }

    private fun decodeLoop(sink: FrameSink) {
        val stop = try {
            Decoder(sink).run()
        } catch (e: IOException) {
            FrameSourceStop.Failed(e)
        } catch (e: Exception) {
            FrameSourceStop.Failed(e)
        }
        // State is cleared before onStopped, so the sink may call start again from that callback.
        synchronized(lock) {
            running = false
            thread = null
        }
        sink.onStopped(stop)
    }

    /** Состояние декодирования; создаётся на рабочем потоке. */
    private inner class Decoder(private val sink: FrameSink) {
        private val extractor = MediaExtractor()

        /** Кадры, отданные подсистеме, ещё не вернувшие пул декодера (ссылка у распознавания). */
        private val outstanding = AtomicInteger(0)

        /** блокировка для синхронизации закрытий и последующего освобождения декодера.*/
        private val codecLock = Any()
        /**
         * Guarded by codecLock; once true, late frame releases skip releaseOutputBuffer.
         */
        private var codecReleased = false

        /** В режиме [ReplayPacing.AS_FAST_AS_POSSIBLE] пускает декодированные кадры по одному в полёте. */
        private val permit = Semaphore(1)

        /**
         * Negative means the real-time clock is not anchored yet.
         */
        private var clockStartNs = -1L
        private var firstPtsUs = 0L

        fun run(): FrameSourceStop {
            try {
                dataSource.configure(extractor)
                // Only the first track with a "video/" MIME is decoded; the rest are ignored.
                val track = (0 until extractor.trackCount).firstOrNull { track ->
                    extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)
                        ?.startsWith("video/") == true
                } ?: throw IOException("\u0412 \u0444\u0430\u0439\u043b\u0435 \u043d\u0435\u0442 \u0432\u0438\u0434\u0435\u043e\u0434\u043e\u0440\u043e\u0436\u043a\u0438")
                extractor.selectTrack(track)
                val format = extractor.getTrackFormat(track)
                val mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
                // An explicit rotation wins; a format without KEY_ROTATION gives 0.
                val rotation = rotationDegrees ?: format.rotationDegrees()
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)

                val codec = MediaCodec.createDecoderByType(mime)
                try {
                    // No output surface: frames stay in codec buffers and are read as Image.
                    codec.configure(format, null, null, 0)
                    codec.start()
                    return decode(codec, rotation)
                } finally {
                    // На выходе декодер освобождается, только дождавшись возврата наружных кадров,
                    // иначе декодер закрыт, а движок ещё читает кадры.
                    awaitOutstanding()
                    // Flag and release sit under the same lock as releaseOutputBuffer, so no
                    // buffer is returned to a released codec, even after the wait times out.
                    synchronized(codecLock) {
                        codecReleased = true
                        codec.release()
                    }
                }
            } finally {
                // Runs after the codec is released and also when configure or track lookup throws.
                extractor.release()
            }
        }

        private fun decode(codec: MediaCodec, rotation: Int): FrameSourceStop {
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            // Stop is checked every pass; the 10 ms dequeue timeouts bound how long a pass takes.
            while (isRunning) {
                if (!inputDone) inputDone = queueInput(codec)
                val out = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                when {
                    out >= 0 -> {
                        // The end-of-stream flag may arrive on a buffer that still holds a frame;
                        // that frame is emitted first.
                        val last = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // Пустые выходы возвращаются декодеру, минуя адаптер
                        if (info.size > 0) emit(codec, out, info.presentationTimeUs, rotation)
                        else codec.releaseOutputBuffer(out, false)
                        if (last) return FrameSourceStop.EndOfStream
                    }
                    // Отрицательные коды (INFO_TRY_AGAIN_LATER и т. п.) пропускаются.
                }
            }
            return FrameSourceStop.Requested
        }

        /** Подаёт один сэмпл в декодер; `true`, когда уже отправлен флаг конца потока. */
        private fun queueInput(codec: MediaCodec): Boolean {
            val inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            // No free input slot: drain output this pass and retry input on the next.
            if (inputIndex < 0) return false
            val inputBuffer = requireNotNull(codec.getInputBuffer(inputIndex))
            val size = extractor.readSampleData(inputBuffer, 0)
            // A negative size means no samples are left; an empty end-of-stream buffer is queued
            // once.
            if (size < 0) {
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return true
            }
            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
            extractor.advance()
            return false
        }

        private fun emit(codec: MediaCodec, index: Int, ptsUs: Long, rotation: Int) {
            // Кадр, не дождавшийся своей очереди, сразу возвращается декодеру.
            if (!awaitTurn(ptsUs)) {
                // Bypasses releaseOutput: no permit was taken, so returning one would let two
                // frames be in flight.
                codec.releaseOutputBuffer(index, false)
                return
            }
            val image = codec.getOutputImage(index)
            if (image == null) {
                // Goes through releaseOutput so the permit taken in awaitTurn is returned.
                releaseOutput(codec, index)
                return
            }
            deliver(wrap(codec, index, image, ptsUs, rotation))
        }

        private fun wrap(codec: MediaCodec, index: Int, image: Image, ptsUs: Long, rotation: Int): SourceFrame {
            // PTS декодера (мкс) переводится в наносекунды метки кадра;
            // при неудаче конвертации изображение и буфер сразу освобождаются.
            val frame = try {
                // Example: 40_000 us becomes 40_000_000 ns.
                imageAdapter(image, rotation).copy(timestampNs = ptsUs * NANOS_PER_MICRO)
            } catch (e: Exception) {
                image.close()
                releaseOutput(codec, index)
                // outstanding is not incremented, so awaitOutstanding does not wait for this
                // frame; decodeLoop reports the error as Failed.
                throw e
            }
            outstanding.incrementAndGet()
            return SourceFrame(frame = frame) {
                image.close()
                releaseOutput(codec, index)
                // Decremented last, so the codec is not released while this image is still open.
                outstanding.decrementAndGet()
            }
        }

        /**
         * Передаёт кадр подсистеме, удерживая [lock], чтобы [stop] не разошёлся с доставкой.
         * Кадр, опоздавший к остановке, возвращается пулу здесь же, а не утекает.
         */
        private fun deliver(frame: SourceFrame) {
            val delivered = synchronized(lock) {
                // onFrame runs holding lock: it must return without waiting on a thread that calls
                // stop, start or join. The state is read before onFrame, so a frame the sink took
                // stays the sink's even if it calls stop from onFrame.
                isRunning.also { if (it) sink.onFrame(frame) }
            }
            // Released outside lock; this also returns the permit.
            if (!delivered) frame.release()
        }

        /** Возвращает выходной буфер декодеру, если тот ещё не освобождён. */
        private fun releaseOutput(codec: MediaCodec, index: Int) {
            synchronized(codecLock) {
                if (!codecReleased) {
                    codec.releaseOutputBuffer(index, false)
                }
            }
            if (pacing == ReplayPacing.AS_FAST_AS_POSSIBLE) {
                // The permit is returned even after codec release, so a frame is never left
                // without its permit.
                permit.release()
            }
        }

        /** Ждёт очереди кадра по выбранному темпу подачи; `false`, если источник остановлен. */
        private fun awaitTurn(ptsUs: Long): Boolean {
            return when (pacing) {
                ReplayPacing.AS_FAST_AS_POSSIBLE -> {
                    // Кадры по одному в полёте — темп диктует движок.
                    var acquired = false
                    while (!acquired && isRunning) {
                        // Polled in 10 ms steps so stop is noticed while the previous frame is
                        // still held.
                        acquired = permit.tryAcquire(POLL_MS, TimeUnit.MILLISECONDS)
                    }
                    acquired
                }
                ReplayPacing.REAL_TIME -> {
                    if (clockStartNs < 0L) {
                        // The clock is anchored at the first emitted frame: its PTS maps to the
                        // current time.
                        clockStartNs = SystemClock.elapsedRealtimeNanos()
                        firstPtsUs = ptsUs
                    }
                    // Example: first PTS 0 us, this PTS 40_000 us, so the frame is due 40 ms after
                    // the anchor; late frames go out at once.
                    val targetNs = clockStartNs + (ptsUs - firstPtsUs) * NANOS_PER_MICRO
                    while (isRunning) {
                        val waitMs = (targetNs - SystemClock.elapsedRealtimeNanos()) / NANOS_PER_MILLI
                        if (waitMs <= 0) break
                        // Sleeps in slices of at most 10 ms so stop is observed.
                        SystemClock.sleep(minOf(waitMs, POLL_MS))
                    }
                    // false only when stopped during the wait.
                    isRunning
                }
            }
        }

        /** Ждёт, пока все переданные кадры вернут пул, но не дольше [releaseTimeoutMs].*/
        private fun awaitOutstanding() {
            val deadline = SystemClock.elapsedRealtime() + releaseTimeoutMs
            // Ends when all frames are returned or the deadline passes; the codec is released
            // either way.
            while (outstanding.get() > 0 && SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(POLL_MS)
            }
        }
    }

    private companion object {
        /** Таймаут ожидания входного/выходного слота декодера.*/
        const val DEQUEUE_TIMEOUT_US = 10_000L

        /** Шаг опроса при ожидании.*/
        const val POLL_MS = 10L

        // Число наносекунд в микросекунде и миллисекунде.
        const val NANOS_PER_MICRO = 1_000L
        const val NANOS_PER_MILLI = 1_000_000L

        /**
         * 3000 ms; after that the codec is released even if frames are still held.
         */
        const val DEFAULT_RELEASE_TIMEOUT_MS = 3000L
    }
}

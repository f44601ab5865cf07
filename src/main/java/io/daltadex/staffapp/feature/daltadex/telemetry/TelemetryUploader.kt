package io.daltadex.staffapp.feature.daltadex.telemetry

/**
 * Выгружает очередь событий пачками через [EventTransport]: принятые снимает, отвергнутые кладёт
 * в карантин. При отказе по размеру или по статусу пачку дробит вдвое; когда дробить уже некуда
 * и в пачке одно событие, оно уходит в карантин.
 */
class TelemetryUploader(
    /** Открывается в [run], не раньше. */
    private val queue: () -> EventQueue,
    private val transport: EventTransport,
    /** Лениво: спрашивается при каждой отправке пачки. */
    private val deviceId: () -> String,
    private val clock: WallClock = WallClock.SYSTEM,
    private val ids: IdGenerator = IdGenerator.RANDOM,
    private val limits: UploadLimits = UploadLimits(),
) {
    suspend fun run(): UploadRun {
        val queue = queue()
        queue.prune(clock.nowMs())

        var batchSize = limits.batchSize
        var batches = 0
        var outcome: UploadRun? = null

        while (outcome == null && batches < limits.maxBatchesPerRun) {
            // Every send counts here, split retries included, and so does the final read that
            // finds the queue empty.
            batches++

            val events = queue.pending(batchSize)
            if (events.isEmpty()) {
                outcome = UploadRun.Done
                break
            }

            val step = send(queue, events)
            outcome = step.outcome
            // Only a split changes the size, and only downward: after one refusal the rest of the
            // run keeps the smaller batches.
            step.nextSize?.let { batchSize = it }
        }

        // outcome is null only when the batch cap ended the loop; a one-event read tells an empty
        // queue from a tail.
        return outcome ?: if (queue.pending(1).isEmpty()) {
            UploadRun.Done
        } else {
            // Дошли до потолка пачек, а в очереди есть ещё — дотолкаем на следующем прогоне.
            UploadRun.Retry(RATE_PAUSE_SEC)
        }
    }

    /** Отправляет [events] и говорит, чем закончился прогон, а при дроблении — какой длины пачку. */
    private suspend fun send(queue: EventQueue, events: List<QueuedEvent>): Step =
        when (val response = transport.send(EventBatch(ids.next(), deviceId(), events))) {
            is UploadResponse.Accepted ->
                if (apply(queue, response)) Step() else Step(outcome = UploadRun.Retry())

            is UploadResponse.RetryLater ->
                Step(outcome = UploadRun.Retry(response.retryAfterSec))

            // Ответ один — подождать, а не топить пачку.
            UploadResponse.Unauthorized -> Step(outcome = UploadRun.Retry())

            UploadResponse.TooLarge ->
                Step(nextSize = split(queue, events, REASON_TOO_LARGE))

            // Дробим без оглядки на сырой статус; он идёт только в причину карантина.
            is UploadResponse.Invalid ->
                Step(nextSize = split(queue, events, REASON_HTTP + response.status))
        }

    /**
     * Снимает принятые события, отвергнутые кладёт в карантин по причинам и говорит, стоит ли
     * продолжать. Ноль принятых и ноль отвергнутых — затык: следующая пачка пошла бы по тому же
     * месту.
     */
    private fun apply(queue: EventQueue, response: UploadResponse.Accepted): Boolean {
        queue.remove(response.accepted)

        // One deadLetter call per distinct reason, not per event.
        response.rejected.entries
            .groupBy(Map.Entry<String, String>::value, Map.Entry<String, String>::key)
            .forEach { (reason, eventIds) -> queue.deadLetter(eventIds, reason) }

        // A response with nothing accepted and nothing rejected gives false, and send then ends
        // the run with Retry and no delay.
        return response.accepted.isNotEmpty() || response.rejected.isNotEmpty()
    }

    /**
     * Дробит неудачную пачку вдвое и возвращает длину следующей. Пачку из одного события дробить
     * некуда — оно уходит в карантин с [reason].
     */
    private fun split(
        queue: EventQueue,
        events: List<QueuedEvent>,
        reason: String,
    ): Int {
        // Одно событие — пачка безнадёжна сама по себе: повтор был бы тем же самым.
        if (events.size == 1) {
            queue.deadLetter(listOf(events.single().id), reason)
        }
        // 1 / 2 is 0, so a one-event batch keeps size 1 for the next read. From 500, eight splits
        // reach 1: 250, 125, 62, 31, 15, 7, 3, 1.
        return (events.size / 2).coerceAtLeast(1)
    }

    /** Исход одной отправки, если это ещё исход, и длина следующей пачки, если это лишь дробление. */
    private class Step(
        val outcome: UploadRun? = null,
        val nextSize: Int? = null,
    )

    companion object {
        /** Пауза при упоре в потолок пачек. */
        const val RATE_PAUSE_SEC = 60L

        /** Причины карантина для события, которое не прошло и в одиночку. */
        const val REASON_TOO_LARGE = "TOO_LARGE"
        /**
         * Followed by the raw status, e.g. 422 gives "HTTP_422".
         */
        const val REASON_HTTP = "HTTP_"
    }
}

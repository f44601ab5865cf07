package io.daltadex.staffapp.feature.daltadex.camera

/**
 * Native-источник сообщил, что остановился. Бросается для non-[FrameSourceStop.EndOfStream] /
 * non-[FrameSourceStop.Requested] причин.
 *
 * Коллекторам следует ловить [FrameSourceStoppedException] и различать [FrameSourceStop] по паттерну —
 * в частности видеть [FrameSourceStop.Preempted] и [FrameSourceStop.CameraBusy] отдельно от
 * ошибок.
 */
class FrameSourceStoppedException(
    val reason: FrameSourceStop,
) : Exception("Источник кадров остановлен: $reason", (reason as? FrameSourceStop.Failed)?.cause)

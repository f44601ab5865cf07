package io.daltadex.sdk.fake

/**
 * Фоновая дорожка разметки по времени кадра для кадров без [FakeFrameBuffer]:
 * объекты каждого отрезка видны с [Segment.fromMs] включительно до [Segment.untilMs].
 */
class FakeAnnotations(
    val modelVersion: String,
    private val segments: List<Segment> = emptyList(),
) {
    /** Объекты [objects], видимые в отрезке времени кадра `[fromMs, untilMs)`. */
    data class Segment(val fromMs: Long, val untilMs: Long, val objects: List<FakeObject>)

    /** Объекты, видимые в момент [timeMs]. */
    fun at(timeMs: Long): List<FakeObject> =
        segments.filter { timeMs >= it.fromMs && timeMs < it.untilMs }.flatMap { it.objects }

    companion object {
        /** Пустая дорожка. */
        val EMPTY: FakeAnnotations = FakeAnnotations(modelVersion = "fake")
    }
}

package io.daltadex.sdk.core.geometry

import kotlin.math.sqrt

/** Двумерный вектор (точка) в пикселях кадра или карты; равенство — по значению. */
data class Point(val x: Float, val y: Float) {
    operator fun plus(other: Point): Point = Point(x + other.x, y + other.y)

    operator fun minus(other: Point): Point = Point(x - other.x, y - other.y)

    operator fun times(factor: Float): Point = Point(x * factor, y * factor)

    /** Скалярное произведение. */
    fun dot(other: Point): Float = x * other.x + y * other.y

    /** Евклидова длина. */
    fun length(): Float = sqrt(x * x + y * y)
}

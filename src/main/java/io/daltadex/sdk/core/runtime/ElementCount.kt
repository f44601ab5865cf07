package io.daltadex.sdk.core.runtime

/** Число элементов тензора формы [this]: произведение размерностей. */
public fun IntArray.elementCount(): Int = fold(1) { acc, dim -> acc * dim }

/** Число элементов тензора формы [shape]. */
@JvmName("elementCountOf")
public fun elementCount(shape: IntArray): Int = shape.elementCount()

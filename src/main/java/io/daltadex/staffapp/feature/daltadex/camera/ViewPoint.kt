package io.daltadex.staffapp.feature.daltadex.camera

/**
 * Точка в координатах view (пиксели поверхности предпросмотра); пара к [ViewRect].
 */
data class ViewPoint(val x: Float, val y: Float)

package io.daltadex.sdk.core.frame

import io.daltadex.sdk.core.geometry.Homography
import io.daltadex.sdk.core.geometry.Point

/**
 * Заполняет [out] (длина `outW × outH × 3`) HWC-тензором: для каждого пикселя
 * [homography] отображает его в ориентированные координаты, берёт bilinear-выборку
 * и нормализует её в [norm].
 */
fun OrientedSampler.warpCrop(
    homography: Homography,
    outW: Int,
    outH: Int,
    norm: Normalization,
    out: FloatArray,
) {
    // This buffer is reused for every pixel instead of being allocated per sample.
    val rgb = FloatArray(3)
    var i = 0
    for (y in 0 until outH) {
        for (x in 0 until outW) {
            // The homography maps output pixel centres. It must map output space to oriented-frame
            // coordinates.
            val p = homography.map(x + 0.5f, y + 0.5f)
            bilinear(p.x, p.y, rgb)
            out[i] = norm.apply(0, rgb[0])
            out[i + 1] = norm.apply(1, rgb[1])
            out[i + 2] = norm.apply(2, rgb[2])
            i += 3
        }
    }
}

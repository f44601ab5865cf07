package io.daltadex.staffapp.feature.daltadex.camera

/**
 * PreviewMapper.scale uses the larger axis ratio for FILL_CENTER and the smaller one for
 * FIT_CENTER.
 */
enum class PreviewScaleType {
    /**
     * Заполнить поверхность предпросмотра по центру, обрезая выходящую за неё часть кадра.
     */
    FILL_CENTER,

    /**
     * Полностью вписать кадр в поверхность предпросмотра, оставляя полосы
     * (letterbox), только если соотношения сторон не совпадают.
     */
    FIT_CENTER,
}

package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.camera.ViewPoint
import io.daltadex.staffapp.feature.daltadex.camera.ViewRect

/** Рамка одного найденного объекта, спроецированная в координаты view. */
data class FrameBoxUi(
    val trackId: Long,
    /** Цель, которой принадлежит эта рамка. */
    val targetId: String,
    /** Код цели для подписи рамки. */
    val code: String,
    val points: List<ViewPoint>,
    val bounds: ViewRect,
    /** Номер рамки на кадре (1..N). */
    val number: Int,
    val primary: Boolean,
    /** Надпись вида «Парник №5», если у цели известно её место. */
    val placeLabel: UiText?,
    /** Визуально похожий, но не совпавший объект. */
    val similar: Boolean,
    /** Этот объект сейчас выделен из нескольких совпадений. */
    val selected: Boolean,
    /** Весь объект без обрезки по краям кадра. */
    val fullyVisible: Boolean,
    /** Описание рамки для пользователя. */
    val description: UiText,
)

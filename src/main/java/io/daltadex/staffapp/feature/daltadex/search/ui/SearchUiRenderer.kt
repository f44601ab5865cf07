/*
 * Maps a ScreenModel to a SearchUiState and keeps no state of its own. render first derives the
 * phase (a localError overrides the session) and reads the session's FoundSet. It then builds
 * frames, counter, selection card, results panel and hint from those two values and the model.
 * Frames appear only in the Searching, Found and Paused phases, and only when OverlayMapper
 * supplies a mapper. The hint's placement is computed from the frames already built, and the frame
 * highlight and the selection card both take their track from selectedTrackId. phase is public and
 * can also be called on its own.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui

import io.daltadex.staffapp.feature.daltadex.search.core.FoundSet
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.search.core.SessionState
import io.daltadex.staffapp.feature.daltadex.search.core.TrackedHit

/**
 * Чистый маппер `(ScreenModel) → SearchUiState`: собственного состояния
 * нет, все ветвления читаются по `model`.
 */
class SearchUiRenderer(private val config: SearchUiConfig) {

    /**
     * The phase is computed first because nearly every later field branches on it. found is null
     * for session states without a FoundSet, and when a localError is set it can still be non-null
     * while the phase is an error screen.
     */
    fun render(model: ScreenModel): SearchUiState {
        val phase = phase(model)
        val found = model.session.foundSet()

        // Рамки только в сессии поиска: Searching/Found/Paused.
        val showsFrames = phase is SearchPhase.Searching ||
            phase is SearchPhase.Found || phase is SearchPhase.Paused

        // null → рамок нет; подсказка, статус и онбординг строятся всё
        // равно.
        val mapper = OverlayMapper.mapper(model.frame, model.viewport)
        // Frames need all three conditions: a FoundSet, a mapper for the current frame and
        // viewport, and a frame-showing phase. If any one is missing the list is empty.
        val frames: List<FrameBoxUi> = if (found != null && mapper != null && showsFrames) {
            OverlayMapper.boxes(found, model.mode, mapper, selectedTrackId(model, phase, found))
        } else {
            emptyList()
        }

        // SECTOR always counts as multi-target, while ORDER and SHOES need more than one target.
        // For example, ORDER with two targets shows both the counter and the results panel.
        val multiTarget = model.mode == SearchMode.SECTOR || model.targets.size > 1
        // The pause toggle works in Searching, unfrozen Found and a user pause, the one pause it
        // can lift. An onboarding index outside OnboardingPage.entries yields no onboarding.
        return SearchUiState(
            mode = model.mode,
            phase = phase,

            // Кадр заморожен: Found с frozen или пауза.
            previewFrozen = (phase is SearchPhase.Found && phase.frozen) || phase is SearchPhase.Paused,
            statusText = statusText(model, phase, found),
            frames = frames,
            counter = if (multiTarget && found != null) counter(found) else null,
            moreCount = if (showsFrames && found != null) found.moreCount else 0,
            moreText = if (found != null && found.moreCount > 0 && showsFrames) {
                // Outside the frame phases, moreCount is reported as 0 and moreText as null, even
                // when the FoundSet has overflow.
                text(UiMessage.MORE, found.moreCount)
            } else {
                null
            },
            placesFound = placesFound(model, found),
            hint = hint(model, phase, frames),
            notice = model.notice,
            noNetwork = model.noNetwork,
            torch = TorchUi(
                available = model.torchAvailable,
                enabled = model.torchOn,
                label = if (model.torchOn) {
                    text(UiMessage.A11Y_TORCH_ON)
                } else {
                    text(UiMessage.A11Y_TORCH_OFF)
                },
            ),
            canPause = phase is SearchPhase.Searching ||
                (phase is SearchPhase.Found && !phase.frozen) ||
                (phase is SearchPhase.Paused && phase.reason == PauseReason.USER),
            paused = phase is SearchPhase.Paused,
            selection = if (found != null && showsFrames) {
                selection(model, phase, found)
            } else {
                null
            },
            results = if (multiTarget && found != null) results(model, found) else null,
            onboarding = model.onboardingPage?.let { OnboardingPage.entries.getOrNull(it)?.toUi() },
            keepScreenOn = phase is SearchPhase.Initializing ||
                phase is SearchPhase.Searching ||
                phase is SearchPhase.Found ||
                phase is SearchPhase.NotFound,
        )
    }

    /**
     * Сессия поиска → фаза интерфейса. [ScreenModel.localError]
     * приоритетнее состояния сессии.
     */
    fun phase(model: ScreenModel): SearchPhase {
        // The local error is checked before the session, so an error screen replaces even a Found
        // or Searching session.
        model.localError?.let { return ErrorCatalog.screen(it, model.mode) }
        return when (val s = model.session) {
            SessionState.Initializing -> SearchPhase.Initializing(
                message = if (model.slowInit) {
                    text(UiMessage.INIT_PREPARING)
                } else {
                    text(UiMessage.INIT_CAMERA)
                },
            )

            is SessionState.Searching -> SearchPhase.Searching

            is SessionState.Found -> SearchPhase.Found(frozen = s.frozen)

            is SessionState.Paused -> paused(s.reason, model.cameraLostRetry)

            is SessionState.NotFound -> notFound(s.timeouts)

            is SessionState.Failed -> ErrorCatalog.screen(s.error, model.mode)

            is SessionState.Finished -> SearchPhase.Finished(s.reason)
        }
    }

    /**
     * OVERLAY yields a Paused phase with no message. Retry is offered only for CAMERA_LOST, and
     * only when the model's cameraLostRetry flag is set.
     */
    private fun paused(reason: PauseReason, cameraLostRetry: Boolean): SearchPhase.Paused {
        val message = when (reason) {
            PauseReason.USER -> text(UiMessage.PAUSED)
            PauseReason.THERMAL -> text(UiMessage.DEV_03)
            PauseReason.CAMERA_LOST -> text(UiMessage.CAM_05)
            PauseReason.BACKGROUND, PauseReason.CALL, PauseReason.SCREEN_LOCK ->
                text(UiMessage.PAUSED_SYSTEM)
            PauseReason.OVERLAY -> null
        }
        return SearchPhase.Paused(
            reason = reason,
            message = message,
            retryAvailable = reason == PauseReason.CAMERA_LOST && cameraLostRetry,
        )
    }

    private fun notFound(timeouts: Int): SearchPhase.NotFound {
        // The threshold is inclusive. With regularSearchAfterTimeouts = 2, timeouts = 1 gives
        // CONTINUE_SEARCH and FINISH, and timeouts = 2 gives CONTINUE_SEARCH, REGULAR_SEARCH and
        // FINISH, in that order.
        val regular = timeouts >= config.regularSearchAfterTimeouts
        return SearchPhase.NotFound(
            timeouts = timeouts,
            checklist = CHECKLIST.map { text(it) },
            actions = buildList {
                add(UiAction.CONTINUE_SEARCH)
                if (regular) add(UiAction.REGULAR_SEARCH)
                add(UiAction.FINISH)
            },
        )
    }

    private fun statusText(model: ScreenModel, phase: SearchPhase, found: FoundSet?): UiText? {
        // The status line is shown only while searching and nothing is highlighted. Once any hit
        // is highlighted it disappears, so frames and text do not compete.
        if (phase !is SearchPhase.Searching) return null
        if (found != null && found.highlighted.isNotEmpty()) return null
        return when (model.mode) {
            SearchMode.ORDER -> text(UiMessage.SEARCHING_ORDER)
            SearchMode.SHOES -> text(UiMessage.SEARCHING_SHOES)
            SearchMode.SECTOR -> text(UiMessage.SEARCHING_SECTOR)
        }
    }

    /**
     * Flashing starts as soon as one target is found. For example, found 1 of 3 flashes, while 0
     * of 3 does not.
     */
    private fun counter(found: FoundSet): CounterUi = CounterUi(
        found = found.foundCount,
        total = found.total,
        text = text(UiMessage.COUNTER, found.foundCount, found.total),
        flashing = found.foundCount > 0,
    )

    private fun placesFound(model: ScreenModel, found: FoundSet?): UiText? {
        val single = model.targets.singleOrNull()
        // This applies only to ORDER with exactly one target spread over more than one place. For
        // example, an order of 3 places shows the count; an order of 1 place or two targets
        // returns null.
        if (model.mode != SearchMode.ORDER || single == null || single.places <= 1) return null
        // Without a FoundSet there is nothing to count, so no text is produced rather than a zero.
        val foundPlaces = found?.placesFound(single.id) ?: return null
        return text(UiMessage.PLACES_FOUND, foundPlaces)
    }

    private fun hint(
        model: ScreenModel,
        phase: SearchPhase,
        frames: List<FrameBoxUi>,
    ): HintUi? {
        // Hints are shown only during Searching. Placement is computed from the frames built in
        // render, so this call must follow frame construction.
        if (phase !is SearchPhase.Searching) return null
        val code = model.hint ?: return null
        return HintUi(
            hint = code,
            message = text(code.message),
            placement = OverlayMapper.hintPlacement(frames, model.viewport),
            torchAction = code == ImageHint.DARK && model.torchAvailable && !model.torchOn,
        )
    }

    /**
     * Цель selection-card: выбранный трек (если он ещё не снят), иначе
     * primary по режиму.
     */
    private fun selectedTrackId(model: ScreenModel, phase: SearchPhase, found: FoundSet): Long? {
        // An explicit selection survives only while its hit is still untaken. For example, if
        // track 7 is selected and later taken, the call falls through to the automatic choice.
        val active = found.hits.filterNot { it.taken }
        model.selectedTrackId?.let { id -> if (active.any { it.trackId == id }) return id }
        // Automatic choice happens only in the Found phase. SECTOR never picks one, so the user
        // must tap a frame, while ORDER and SHOES use the FoundSet's primary hit.
        if (phase !is SearchPhase.Found) return null
        // SECTOR: только явный выбор; ORDER/SHOES: primary автоматически.
        return if (model.mode == SearchMode.SECTOR) null else found.primary?.trackId
    }

    private fun selection(model: ScreenModel, phase: SearchPhase, found: FoundSet): SelectionUi? {
        // selection shares selectedTrackId with the frame mapping in render, so the card and the
        // highlighted frame point at the same track.
        val id = selectedTrackId(model, phase, found) ?: return null
        val hit = found.hits.first { it.trackId == id }
        val placeIndex = OverlayMapper.placeIndices(found)
        return SelectionUi(
            trackId = hit.trackId,
            targetId = hit.target.id,
            code = OverlayMapper.codeText(model.mode, hit.target.code),
            number = hit.rank,
            placeLabel = OverlayMapper.placeLabel(hit, placeIndex),
            placesFound = placesText(hit, found),
            similarWarning = if (hit.hasSimilarCode) text(UiMessage.SIMILAR_CODES) else null,
            actions = buildList {
                // The first action depends on the mode: TAKE in SECTOR, DONE otherwise.
                // CONTINUE_SEARCH is added only when a Found phase has frozen the preview.
                add(if (model.mode == SearchMode.SECTOR) UiAction.TAKE else UiAction.DONE)
                add(UiAction.WRONG_OBJECT)
                if (phase is SearchPhase.Found && phase.frozen) add(UiAction.CONTINUE_SEARCH)
            },
        )
    }

    private fun placesText(hit: TrackedHit, found: FoundSet): UiText? {
        // The places text is shown only for targets spanning several places and counts found
        // places for the whole target, not only this hit.
        if (hit.target.places <= 1) return null
        return text(UiMessage.PLACES_FOUND, found.placesFound(hit.target.id))
    }

    private fun results(model: ScreenModel, found: FoundSet): ResultsPanelUi {
        // Hits are grouped per target, and groupBy keeps first-appearance order, so the found list
        // follows the order of found.hits.
        val hitsById = found.hits.groupBy { it.target.id }
        val foundItems = hitsById.values.map { hits ->
            // Целью перехода берётся неснятый экземпляр группы, если он
            // есть; иначе — первый.
            val best = hits.firstOrNull { !it.taken } ?: hits.first()
            ResultItemUi(
                targetId = best.target.id,
                code = OverlayMapper.codeText(model.mode, best.target.code),
                number = best.rank.takeIf { it > 0 },
                trackId = best.trackId,
                placesFound = placesText(best, found),
                similarWarning = if (best.hasSimilarCode) text(UiMessage.SIMILAR_CODES) else null,
                taken = hits.all { it.taken },
            )
        }
        // Цели без единого попадания — в порядке списка; повторяющиеся
        // коды помечаются как похожие.
        val similarCodes = model.targets.groupBy { it.code }.filter { it.value.size > 1 }.keys
        // Targets with no hit at all are listed by listIndex, independent of hit order.
        val notFound = model.targets.filterNot { it.id in hitsById }.sortedBy { it.listIndex }
            .map { t ->
                ResultItemUi(
                    targetId = t.id,
                    code = OverlayMapper.codeText(model.mode, t.code),
                    number = null,
                    trackId = null,
                    placesFound = null,
                    similarWarning = if (t.code in similarCodes) {
                        text(UiMessage.SIMILAR_CODES)
                    } else {
                        null
                    },
                    taken = false,
                )
            }
        // The panel titles carry the sizes of the two lists, so found and not-found counts add up
        // to the number of distinct targets involved.
        return ResultsPanelUi(
            expanded = model.panelExpanded,
            foundTitle = text(UiMessage.PANEL_FOUND, foundItems.size),
            notFoundTitle = text(UiMessage.PANEL_NOT_FOUND, notFound.size),
            found = foundItems,
            notFound = notFound,
        )
    }

    /**
     * CHECKLIST is turned into text in this order each time a NotFound phase is built.
     */
    companion object {
        /** Контрольный список экрана NotFound. */
        val CHECKLIST = listOf(
            UiMessage.CHECK_NUMBER_VISIBLE,
            UiMessage.CHECK_LIGHT,
            UiMessage.CHECK_LENS,
            UiMessage.CHECK_DISTANCE,
            UiMessage.CHECK_ANGLE,
        )
    }
}

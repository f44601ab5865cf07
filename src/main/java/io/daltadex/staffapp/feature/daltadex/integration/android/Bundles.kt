/*
 * Converts search launches and results to and from Android Bundles. Each target field is stored as
 * its own parallel array and read back by index. A result nests its launch bundle and tags its
 * outcome with a kind string. The readers return null instead of throwing when required data is
 * missing or inconsistent, so the writer and reader keys below must change together.
 */
package io.daltadex.staffapp.feature.daltadex.integration.android

import android.os.Bundle
import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.SearchLaunch
import io.daltadex.staffapp.feature.daltadex.integration.SearchOutcome
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchRequest
import io.daltadex.staffapp.feature.daltadex.search.core.SearchTarget

private const val KEY_ID = "id"
private const val KEY_ENTRY = "entry"
private const val KEY_SECTOR = "sector"
private const val KEY_TARGET_IDS = "targetIds"
private const val KEY_CODES = "codes"
private const val KEY_PRIORITIES = "priorities"
private const val KEY_INDEXES = "indexes"
private const val KEY_PLACES = "places"
private const val KEY_LAUNCH = "launch"
private const val KEY_KIND = "kind"
private const val KEY_OUTCOME_IDS = "outcomeIds"
private const val KEY_REASON = "reason"

private const val KIND_TAKEN = "taken"
private const val KIND_SHOW_FOUND = "showFound"
private const val KIND_REGULAR = "regular"
private const val KIND_CLOSED = "closed"

internal fun SearchLaunch.toBundle(): Bundle {
    val targets = request.targets
    return Bundle().apply {
        putString(KEY_ID, id)
        // The entry is stored by enum name and matched by name on read, so renaming an enum
        // constant makes such bundles decode to null.
        putString(KEY_ENTRY, entry.name)
        putString(KEY_SECTOR, sectorId)
        putStringArray(KEY_TARGET_IDS, targets.map(SearchTarget::id).toTypedArray())
        putStringArray(KEY_CODES, targets.map(SearchTarget::code).toTypedArray())
        putIntArray(KEY_PRIORITIES, targets.map(SearchTarget::priority).toIntArray())
        putIntArray(KEY_INDEXES, targets.map(SearchTarget::listIndex).toIntArray())
        putIntArray(KEY_PLACES, targets.map(SearchTarget::places).toIntArray())
    }
}

internal fun Bundle.toSearchLaunch(): SearchLaunch? {
    val id = getString(KEY_ID) ?: return null
    val entry = EntryPoint.entries.firstOrNull { it.name == getString(KEY_ENTRY) } ?: return null
    val targets = readTargets() ?: return null
    // The request itself is not stored; its mode and origin are rebuilt from the entry, and only
    // the targets come from the bundle.
    return SearchLaunch(
        id = id,
        entry = entry,
        request = SearchRequest(mode = entry.mode, targets = targets, origin = entry.origin),
        sectorId = getString(KEY_SECTOR),
    )
}

// Битые/рассогласованные данные → null.
private fun Bundle.readTargets(): List<SearchTarget>? {
    val ids = getStringArray(KEY_TARGET_IDS).orEmpty()
    val codes = getStringArray(KEY_CODES).orEmpty()
    val priorities = getIntArray(KEY_PRIORITIES) ?: intArrayOf()
    val indexes = getIntArray(KEY_INDEXES) ?: intArrayOf()
    val places = getIntArray(KEY_PLACES) ?: intArrayOf()

    // The set collapses equal sizes, e.g. sizes 3,3,3,3,3 give {3} and a size of 3, while
    // 3,3,2,3,3 give {3,2}, where singleOrNull yields null.
    val size = setOf(ids.size, codes.size, priorities.size, indexes.size, places.size).singleOrNull()
        ?: return null
    // Missing arrays default to empty, so without this check a bundle with no targets would read
    // as an empty list; a stored empty id array still does.
    if (!containsKey(KEY_TARGET_IDS)) return null

    return List(size) { i ->
        SearchTarget(
            id = ids[i],
            code = codes[i],
            priority = priorities[i],
            listIndex = indexes[i],
            places = places[i],
        )
    }
}

internal fun SearchResult.toBundle(): Bundle = Bundle().apply {
    putBundle(KEY_LAUNCH, launch.toBundle())
    when (val o = outcome) {
        is SearchOutcome.Taken -> {
            putString(KEY_KIND, KIND_TAKEN)
            // The single id is wrapped in an array so Taken and ShowFound share one key.
            putStringArray(KEY_OUTCOME_IDS, arrayOf(o.targetId))
        }
        is SearchOutcome.ShowFound -> {
            putString(KEY_KIND, KIND_SHOW_FOUND)
            putStringArray(KEY_OUTCOME_IDS, o.targetIds.toTypedArray())
        }
        // RegularSearch carries no data, so only its kind is written.
        SearchOutcome.RegularSearch -> putString(KEY_KIND, KIND_REGULAR)
        is SearchOutcome.Closed -> {
            putString(KEY_KIND, KIND_CLOSED)
            putString(KEY_REASON, o.reason.name)
        }
    }
}

internal fun Bundle.toSearchResult(): SearchResult? {
    val launch = getBundle(KEY_LAUNCH)?.toSearchLaunch() ?: return null
    val outcome = readOutcome() ?: return null
    return SearchResult(launch, outcome)
}

private fun Bundle.readOutcome(): SearchOutcome? {
    // Absent ids become an empty list, so ShowFound decodes to no ids rather than null.
    val ids = getStringArray(KEY_OUTCOME_IDS)?.toList().orEmpty()
    return when (getString(KEY_KIND)) {
        // A Taken kind with no id gives null, which makes the whole result null.
        KIND_TAKEN -> ids.firstOrNull()?.let(SearchOutcome::Taken)
        KIND_SHOW_FOUND -> SearchOutcome.ShowFound(ids)
        KIND_REGULAR -> SearchOutcome.RegularSearch
        // An unknown or missing reason name falls back to BACK instead of failing.
        KIND_CLOSED -> SearchOutcome.Closed(
            FinishReason.entries.firstOrNull { it.name == getString(KEY_REASON) } ?: FinishReason.BACK,
        )
        else -> null
    }
}

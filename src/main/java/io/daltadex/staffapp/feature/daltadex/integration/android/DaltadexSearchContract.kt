/*
 * Wraps a SearchLaunch as a bundle extra in an explicit Intent for DaltadexSearchActivity, then
 * turns the activity's reply back into a SearchResult. A non-OK result code, a null intent or a
 * missing result bundle all give null.
 */
package io.daltadex.staffapp.feature.daltadex.integration.android

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import io.daltadex.staffapp.feature.daltadex.integration.SearchLaunch
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult

/** Контракт запуска поиска: Intent ↔ SearchLaunch/SearchResult (null при отмене). */
class DaltadexSearchContract : ActivityResultContract<SearchLaunch, SearchResult?>() {

  override fun createIntent(context: Context, input: SearchLaunch): Intent =
    Intent(context, DaltadexSearchActivity::class.java)
      .putExtra(EXTRA_LAUNCH, input.toBundle())

  override fun parseResult(resultCode: Int, intent: Intent?): SearchResult? {
    if (resultCode != Activity.RESULT_OK || intent == null) {
      return null
    }
    return intent.getBundleExtra(EXTRA_RESULT)
      ?.toSearchResult()
  }

  /**
   * The keys are public constants, so any code that reads or writes these extras can use the same
   * strings.
   */
  companion object {
    const val EXTRA_LAUNCH = "io.daltadex.staffapp.integration.LAUNCH"
    const val EXTRA_RESULT = "io.daltadex.staffapp.integration.RESULT"
  }
}

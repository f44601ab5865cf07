/*
 * Pairs a confirmed detection with its count of non-empty marks in the buffer.
 */
package io.daltadex.staffapp.feature.daltadex.search.core

import io.daltadex.sdk.recognizer.DigitDetection

internal data class Confirmed(val detection: DigitDetection, val hits: Int)

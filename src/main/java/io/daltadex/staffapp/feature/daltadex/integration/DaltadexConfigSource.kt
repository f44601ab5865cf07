/*
 * Supplies the current DaltadexFeatureConfig whenever current() is called.
 */
package io.daltadex.staffapp.feature.daltadex.integration

fun interface DaltadexConfigSource {
    fun current(): DaltadexFeatureConfig
}

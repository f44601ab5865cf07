package io.daltadex.staffapp.feature.daltadex.search.core

// Допуск в трек: сам трек и флаг, озвучен ли он.
internal data class Admission(val track: Track, val announced: Boolean)

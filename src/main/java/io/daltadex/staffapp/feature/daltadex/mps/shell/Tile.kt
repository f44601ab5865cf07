package io.daltadex.staffapp.feature.daltadex.mps.shell

import androidx.compose.ui.graphics.vector.ImageVector

// Shell tile: icon, title and hint string resources, and its click action.
internal class Tile(val icon: ImageVector, val title: Int, val hint: Int, val onClick: () -> Unit)

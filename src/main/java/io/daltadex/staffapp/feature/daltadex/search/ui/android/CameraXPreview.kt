package io.daltadex.staffapp.feature.daltadex.search.ui.android

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import io.daltadex.staffapp.feature.daltadex.camera.android.CameraXFrameSource

/** Test tag on the frozen still frame. */
const val STILL_TAG = "daltadex-still"

/**
 * The camera preview of [source]; while [frozen] the live preview is covered
 * by a still image of the frame shown when it froze.
 */
@Composable
fun CameraXPreview(
    source: CameraXFrameSource,
    frozen: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered per context so recomposition keeps one view and its surface provider stays
    // stable.
    val view = remember(context) { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    DisposableEffect(source, view) {
        source.previewSurfaceProvider = view.surfaceProvider
        // only detach if no other preview has taken over the source meanwhile
        onDispose {
            if (source.previewSurfaceProvider == view.surfaceProvider) {
                source.previewSurfaceProvider = null
            }
        }
    }
    // view.bitmap is read at the moment of freezing. It yields null before the preview shows a
    // frame, and then no still is drawn.
    FrozenPreview(frozen = frozen, capture = { view.bitmap }, modifier = modifier) {
        AndroidView({ view }, Modifier.fillMaxSize())
    }
}

/**
 * Shows [live] and, while [frozen], a still frame taken from [capture] when
 * [frozen] turns on, drawn over it. Kept separate so it is testable without
 * a camera.
 */
@Composable
fun FrozenPreview(
    frozen: Boolean,
    capture: () -> Bitmap?,
    modifier: Modifier = Modifier,
    live: @Composable () -> Unit,
) {
    var still by remember { mutableStateOf<Bitmap?>(null) }

    // capture once per change of frozen; cleared again when unfrozen
    DisposableEffect(frozen) {
        // This runs after composition on each change of frozen, so the frame captured is the one
        // on screen when freezing starts. A null capture leaves the live view uncovered.
        still = if (frozen) capture() else null
        // Nothing to release, because the next change of frozen resets still itself.
        onDispose { }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Live comes first, so the still drawn after it sits on top and hides it.
        live()
        still?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().testTag(STILL_TAG),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

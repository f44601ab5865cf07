/*
 * Plays a bundled splash video full screen on black with the system bars hidden, and calls the
 * caller's callback when playback completes, playback fails or the user taps. A disposable effect
 * hides the bars on entry and shows them again when the splash leaves composition, and the
 * VideoView stops playback when it is released.
 */
package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.app.Activity
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.daltadex.staffapp.R

@Composable
internal fun SplashVideo(onFinished: () -> Unit) {
  // Listeners are set once in the factory, so they read this state to reach the latest onFinished.
  val finish by rememberUpdatedState(onFinished)
  val view = LocalView.current

  DisposableEffect(view) {
    val controller =
        WindowCompat.getInsetsController((view.context as Activity).window, view).apply {
          // A swipe shows the bars only briefly before they hide again.
          systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          hide(WindowInsetsCompat.Type.systemBars())
        }
    onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
  }

  Box(
      modifier = Modifier.fillMaxSize().background(Color.Black).clickable { finish() },
      contentAlignment = Alignment.Center,
  ) {
    AndroidView(
        factory = { context ->
          VideoView(context).apply {
            setVideoURI(
                Uri.parse("android.resource://${context.packageName}/${R.raw.daltadex_splash}")
            )
            setOnCompletionListener { finish() }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            setOnErrorListener { _, _, _ ->
              finish()
              true
            }
            start()
          }
        },
        onRelease = { it.stopPlayback() },
    )
  }
}

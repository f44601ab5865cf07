package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexColors
import io.daltadex.staffapp.feature.daltadex.search.ui.android.DaltadexTheme

/**
 * The host activity of the shell. The splash video is a separate screen, so the live app starts
 * only once it finishes.
 */
class MpsShellActivity : ComponentActivity() {
    /**
     * Edge-to-edge is turned on before super.onCreate, and both bars stay transparent with light
     * icons so the dark background draws behind them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // This cast throws unless the manifest's application class is MpsShellApp.
        val app = application as MpsShellApp
        setContent {
            DaltadexTheme {
                // Saved across recreation, so after rotation the splash is not replayed once it
                // has finished.
                var splashShown by rememberSaveable { mutableStateOf(false) }
                Box(Modifier.fillMaxSize().background(DaltadexColors.background)) {
                    if (splashShown) DaltadexApp(app) else SplashVideo(onDone = { splashShown = true })
                }
            }
        }
    }
}

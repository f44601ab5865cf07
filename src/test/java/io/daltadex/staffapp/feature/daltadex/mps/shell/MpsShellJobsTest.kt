package io.daltadex.staffapp.feature.daltadex.mps.shell

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.SurfaceView
import android.widget.VideoView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.SearchLaunch
import io.daltadex.staffapp.feature.daltadex.integration.SearchOutcome
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexIntegration
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexSearchActivity
import io.daltadex.staffapp.feature.daltadex.integration.android.DaltadexSearchContract
import io.daltadex.staffapp.feature.daltadex.integration.android.toBundle
import io.daltadex.staffapp.feature.daltadex.integration.android.toSearchLaunch
import io.daltadex.staffapp.feature.daltadex.search.core.FinishReason
import io.daltadex.staffapp.feature.daltadex.search.core.SearchMode
import io.daltadex.staffapp.feature.daltadex.telemetry.android.DaltadexTelemetry
import io.daltadex.stubs.keystore.AndroidKeyStoreStandIn
import io.daltadex.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.platform.ProvidersFirstShadow
import stubs.platform.VideoViewOnStandInSurfaceShadow
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The shell as the app joins it: MpsShellApp (the manifest's application) installs telemetry, config and
 * the integration against the stand-in server; MpsShellActivity shows the splash, then the app.
 * The search activity runs on the stand-in camera with the shell's scripted fake engine.
 */
@RunWith(RobolectricTestRunner::class)
// Its own sandbox (another instrumentation set): Compose's main-thread dispatcher keeps a frame that an
// earlier test class left pending, and a fresh class loader starts it clean.
@Config(
    application = MpsShellApp::class,
    shadows = [ProvidersFirstShadow::class, VideoViewOnStandInSurfaceShadow::class],
    instrumentedPackages = ["io.daltadex.staffapp.feature.daltadex.mps.shell"],
)
class MpsShellJobsTest {

    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            AndroidKeyStoreStandIn.register()
            val data = Files.createTempDirectory("shell-server").toFile()
            File("stubs/server/data/config.json").copyTo(File(data, "config.json"))
            server = StubServer(data).start()
            // The setting MpsShellApp reads instead of the emulator's fixed address.
            System.setProperty("daltadex.apiUrl", server.url)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
            System.clearProperty("daltadex.apiUrl")
        }
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    // Frames come only as the looper clock advances: the search screen's spinners never settle.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun shutDownCameraX() {
        val done = ProcessCameraProvider.shutdown()
        while (!done.isDone) Thread.sleep(10)
    }

    /** MpsShellApp → MpsShellActivity → splash → home. The README's start command runs this test. */
    private fun startAtHome(): ComposeWindow {
        val shell = ComposeWindow(Robolectric.buildActivity(MpsShellActivity::class.java).setup().get())
        shell.idle()
        // Nothing plays here: a tap on the splash skips it.
        shell.view(VideoView::class.java) ?: throw AssertionError("no splash video")
        shell.tap()
        shell.waitFor("home") { shell.shows("Добрый день!") }
        return shell
    }

    /** Runs the search the shell started, in the search activity, and hands its result back. */
    private fun search(shell: ComposeWindow, finish: ComposeWindow.() -> Unit): Intent {
        val started = shadowOf(shell.activity).nextStartedActivityForResult
            ?: throw AssertionError("no search started; texts: ${shell.texts()}")
        assertEquals(DaltadexSearchActivity::class.java.name, started.intent.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(DaltadexSearchActivity::class.java, started.intent).setup()
        val search = ComposeWindow(controller.get())
        // Back on the first-run onboarding completes it and starts the session.
        search.activity.onBackPressedDispatcher.onBackPressed()
        search.finish()
        search.waitFor("search finished") { controller.get().isFinishing }
        val result = shadowOf(controller.get())
        shadowOf(shell.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        controller.pause().stop().destroy()
        shell.idle()
        return started.intent
    }

    private fun codes(shell: ComposeWindow) = shell.texts().filter { it.matches(Regex("\\d{4}")) }

    /** Starts a search from [button] and hands the shell [outcome] as its result. */
    private fun answer(shell: ComposeWindow, button: String, outcome: (SearchLaunch) -> SearchOutcome): SearchLaunch {
        shell.click(button)
        val started = shadowOf(shell.activity).nextStartedActivityForResult.intent
        val launch = started.getBundleExtra(DaltadexSearchContract.EXTRA_LAUNCH)!!.toSearchLaunch()!!
        val result = SearchResult(launch, outcome(launch)).toBundle()
        shadowOf(shell.activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(DaltadexSearchContract.EXTRA_RESULT, result))
        shell.idle()
        return launch
    }

    @Test
    fun startsAtHome() {
        val shell = startAtHome()
        println("Home screen:\n" + shell.texts().joinToString("\n") { "  $it" })
        listOf("DALTADEX", "Готов", "Магазин R-DEMO", "Заказы", "Сектор", "Сборка", "Расформировка",
            "Переоценка", "Инвентаризация", "Умный поиск").forEach { assertTrue(it, shell.shows(it)) }
        // the app's start installed telemetry and handed it to the integration; server config is off
        val setup = DaltadexIntegration.current.setup
        assertTrue(setup.telemetry != null && setup.telemetry === DaltadexTelemetry.currentOrNull())
        assertEquals(null, setup.remoteConfig)
    }

    @Test
    fun orderPageFindsOrderTakesItAndUploadsTelemetry() {
        val shell = startAtHome()
        shell.click("Заказы")
        shell.waitFor("orders page") { shell.shows("Выбрано 1 из 8") }
        assertTrue(shell.shows("4822") && shell.shows("3175"))
        shell.type("48")
        assertEquals(listOf("4821", "4822", "4803", "4870"), codes(shell))
        // o-4821 is selected from the start: one order goes to the order card search
        shell.click("Искать камерой: 1")
        val launch = search(shell) {
            waitFor("found") { clickable("Готово") }
            click("Готово")
        }.getBundleExtra(DaltadexSearchContract.EXTRA_LAUNCH)!!.toSearchLaunch()!!
        assertEquals(EntryPoint.ORDER_SEARCH_CARD, launch.entry)
        shell.waitFor("taken toast") { shell.shows("Заказ …4821 взят") }
        assertTrue(shell.shows("Выбрано 1 из 8"))

        // the session's telemetry reaches the stand-in server
        shell.waitFor("the session's end on the server") {
            runBlocking { DaltadexTelemetry.currentOrNull()!!.uploadNow() }
            server.storedEvents().any { it.text("event_type") == "session_end" && it.text("mode") == "ORDER" }
        }
    }

    @Test
    fun searchPausedAtOnceResumesAndTimesOut() {
        val shell = startAtHome()
        shell.click("Заказы")
        shell.click("4821")
        // 3175 is not in the fake scene: the search runs on to its timeout
        shell.click("3175")
        shell.click("Искать камерой: 1")
        search(shell) {
            waitFor("pause offered") { clickable("Пауза") }
            // Tapped as soon as the preview's SurfaceView has come, before a frame lays it out.
            var waited = 0
            while (view(SurfaceView::class.java) == null && waited++ < 20_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
                Thread.sleep(1)
            }
            click("Пауза")
            waitFor("paused") { clickable("Продолжить") }
            click("Продолжить")
            waitFor("searching again") { shows("Наведите камеру на полку с заказами") }
            waitFor("timeout") { shows("Ничего не найдено") }
            click("Завершить")
        }
    }

    @Test
    fun bottomSmartSearchRunsSectorSearchOverAllOrders() {
        val shell = startAtHome()
        shell.click("Умный поиск")
        val launch = search(shell) {
            // the scene shows three of the eight orders; the counter opens what was found
            waitFor("found in sector") { clickable("Найдено 3 из 8") }
            click("Найдено 3 из 8")
        }.getBundleExtra(DaltadexSearchContract.EXTRA_LAUNCH)!!.toSearchLaunch()!!
        assertEquals(SearchMode.SECTOR, launch.request.mode)
        assertEquals(8, launch.request.targets.size)
        shell.waitFor("found page") { shell.shows("Найденные заказы") }
        assertTrue(shell.shows("Найдено 3 из 8"))
        assertEquals(listOf("4821", "1111", "3333"), codes(shell))
    }

    @Test
    fun fakeEngineOffReinstallsAndRealEngineIsBlockedAtItsModel() {
        val shell = startAtHome()
        val before = DaltadexIntegration.current
        shell.click("Настройки")
        shell.click("Фейковый движок")
        assertFalse((app as MpsShellApp).settings.fakeEngine)
        assertTrue(DaltadexIntegration.current !== before)
        // Home's smart search takes the real engine into warm-up; it fails at its model.
        shell.activity.onBackPressedDispatcher.onBackPressed()
        shell.waitFor("blocked") { DaltadexIntegration.current.gate.blockedReason.value != null }
        shell.idle() // the button reads the block at its next composition
        shell.click("Умный поиск")
        assertTrue(shell.shows("Умный поиск недоступен"))
        assertEquals(null, shadowOf(shell.activity).nextStartedActivityForResult)
        shell.click("Настройки")
        assertTrue(shell.texts().toString(), shell.shows("Умный поиск скрыт: MODEL"))
    }

    @Test
    fun legacyInventoryControlShowsSmartSearchOnlyInWork() {
        val shell = startAtHome()
        shell.click("Инвентаризация")
        shell.click("Контрольный пересчёт")
        assertTrue(shell.shows("Обувь, арт. 317"))
        assertFalse(shell.shows("Умный поиск"))
        shell.click("Взять товар в работу")
        assertTrue(shell.shows("Товар в работе"))
        assertTrue(shell.clickable("Умный поиск"))
    }

    @Test
    fun legacySearchResultsNavigateWithTheirMessage() {
        val shell = startAtHome()
        shell.click("Расформировка")
        shell.click("Заказ 6002671111, мест: 1")
        assertTrue(shell.shows("Заказ (расформировка)"))
        // taken from order info: back on the same screen, with the message
        answer(shell, "Умный поиск") { SearchOutcome.Taken(it.request.targets.single().id) }
        assertTrue(shell.texts().toString(), shell.shows("Поиск завершён, вы на прежнем экране"))
        answer(shell, "Умный поиск") { SearchOutcome.RegularSearch }
        assertTrue(shell.shows("Обычный поиск") && shell.shows("Умный поиск не нашёл цель — продолжите обычным поиском."))
        assertFalse(shell.shows("Поиск завершён, вы на прежнем экране"))
    }

    @Test
    fun ordersFilterSelectAllAsBatchAndResultToasts() {
        val shell = startAtHome()
        shell.click("Заказы")
        shell.click("Срочные")
        assertEquals(listOf("4821", "2222"), codes(shell))
        shell.click("Выбрать все")
        // several orders go to the sector search as one batch, "selection"
        val batch = answer(shell, "Искать камерой: 2") { SearchOutcome.Closed(FinishReason.ERROR) }
        assertEquals(EntryPoint.DISBAND_SECTOR, batch.entry)
        assertEquals(listOf("6002674821", "6002672222"), batch.request.targets.map { it.code })
        assertTrue(shell.shows("Ошибка умного поиска"))
        // a close for another reason shows nothing, nor does a taken id the search wasn't given
        answer(shell, "Искать камерой: 2") { SearchOutcome.Closed(FinishReason.BACK) }
        assertFalse(shell.shows("Ошибка умного поиска"))
        answer(shell, "Искать камерой: 2") { SearchOutcome.Taken("o-1") }
        assertFalse(shell.texts().toString(), shell.texts().any { "взят" in it })
        answer(shell, "Искать камерой: 2") { SearchOutcome.RegularSearch }
        assertTrue(shell.shows("Не найдено — используйте обычный поиск"))
        shell.click("Очистить")
        assertTrue(shell.shows("Выбрано 0 из 8") && shell.shows("Выберите заказы"))
    }
}

private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.content

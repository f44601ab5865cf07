/*
 * Drives the smart-search integration end to end under Robolectric, using a
 * FakeVisualDigitRecognizer. A Compose SmartSearchButton in a host activity launches
 * DaltadexSearchActivity through DaltadexSearchContract. The search then finds and takes the order
 * whose number every camera frame shows, and the result returns to the router, which turns it into
 * an MpsNavigation. Other tests call the entry point and router directly, to check when the button
 * is hidden and how repeated, stale and sector results are routed. Each test installs its own
 * setup, and the helpers find Compose semantics nodes by text, click them, and idle the main
 * looper between steps.
 */
package io.daltadex.staffapp.feature.daltadex.integration.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import io.daltadex.sdk.fake.FakeAnnotations
import io.daltadex.sdk.fake.FakeObject
import io.daltadex.sdk.fake.FakeVisualDigitRecognizer
import io.daltadex.sdk.recognizer.DeviceSupport
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.sdk.recognizer.RecognizerErrorCode
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexFeatureConfig
import io.daltadex.staffapp.feature.daltadex.integration.EntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.HiddenReason
import io.daltadex.staffapp.feature.daltadex.integration.MpsNavigation
import io.daltadex.staffapp.feature.daltadex.integration.OrderRef
import io.daltadex.staffapp.feature.daltadex.integration.ProductRef
import io.daltadex.staffapp.feature.daltadex.integration.ScreenContext
import io.daltadex.staffapp.feature.daltadex.integration.SearchOutcome
import io.daltadex.staffapp.feature.daltadex.integration.SearchResult
import io.daltadex.staffapp.feature.daltadex.integration.SearchSubject
import io.daltadex.staffapp.feature.daltadex.integration.SmartSearchButton as Button
import io.daltadex.staffapp.feature.daltadex.mps.shell.ComposeWindow
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// A sandbox of its own: a Compose frame left pending here would stall the next Compose test's main dispatcher.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.daltadex.staffapp.feature.daltadex.integration"])
class SmartSearchTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The order number 1234 is the number the scene shows and the code the launch's targets carry.
     * The scene's single segment runs from 0 to Long.MAX_VALUE, so the object is present whatever
     * a frame's timestamp.
     */
    private val order = SearchSubject.Order(OrderRef(id = "o1", number = "1234"))

    // Every camera frame shows the order's number.
    private val scene = FakeAnnotations(
        modelVersion = "test",
        segments = listOf(
            FakeAnnotations.Segment(0, Long.MAX_VALUE, listOf(FakeObject("1234", NormalizedRect(0.4f, 0.4f, 0.6f, 0.5f)))),
        ),
    )

    // Frames come only as the looper clock advances: the search screen's spinners never settle.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun shutDownCameraX() {
        // Shuts down CameraX's process-wide provider so the next test binds a fresh camera.
        val done = ProcessCameraProvider.shutdown()
        waitUntil { done.isDone }
    }

    @Test
    fun buttonStartsTheSearchWhichFindsTakesAndRoutesToOrderInfo() {
        // Installing replaces any integration left from an earlier test. The fake recognizer takes
        // its detections from the scene.
        val integration = install(DaltadexSetup(recognizerFactory = { FakeVisualDigitRecognizer(annotations = scene) }))
        val navigations = mutableListOf<MpsNavigation>()
        val host = host {
            SmartSearchButton(
                entry = EntryPoint.DISBAND_ORDER_CARD,
                subject = order,
                onResults = { navigations += it },
                integration = integration,
            )
        }
        // Clicks the button by its label, the same label that shown looks for.
        click(host, "Умный поиск")
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(DaltadexSearchActivity::class.java.name, started.intent.component!!.className)
        // The launch travels as a bundle extra and is rebuilt with toSearchLaunch. Its target
        // codes come from the order's number.
        val launch = started.intent.getBundleExtra(DaltadexSearchContract.EXTRA_LAUNCH)!!.toSearchLaunch()!!
        assertEquals(EntryPoint.DISBAND_ORDER_CARD, launch.entry)
        assertEquals(listOf("1234"), launch.request.targets.map { it.code })

        // The permission is granted before the activity is built, so the search does not stop at
        // the permission request as it does in deniedCameraPermissionShowsItsScreen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val search = Robolectric.buildActivity(DaltadexSearchActivity::class.java, started.intent).setup().get()
        // Back on the first-run onboarding completes it and starts the session.
        search.onBackPressedDispatcher.onBackPressed()
        // Waits first for the aiming prompt, then for the found, order and done texts. On timeout,
        // each assertion prints the texts that are visible.
        assertTrue(texts(search).toString(), waitUntil { "Наведите камеру на полку с заказами" in texts(search) })
        assertTrue(texts(search).toString(), waitUntil { texts(search).containsAll(listOf("Найдено", "Заказ 1234", "Готово")) })
        click(search, "Готово")
        assertTrue(waitUntil { search.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)

        // Hands the search's result to the host as the activity-result callback would, so the
        // button's onResults receives the routed navigation.
        shadowOf(host).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        idle()
        // An order taken from the disband-order card opens that order's info.
        assertEquals(listOf(MpsNavigation.OpenOrderInfo("o1")), navigations)
        // The next search is a new launch, which the router routes again.
        click(host, "Умный поиск")
        val next = shadowOf(host).nextStartedActivityForResult.intent.getBundleExtra(DaltadexSearchContract.EXTRA_LAUNCH)!!
        // Each click creates a launch with a new id. The router tells repeats apart by launch, as
        // the next test shows.
        assertNotEquals(launch.id, next.toSearchLaunch()!!.id)
    }

    @Test
    fun routerReturnsToSourceRejectsRepeatsAndReportsStaleTargets() {
        // freshness treats every target as fresh except the one with id stale.
        val integration = install(DaltadexSetup(freshness = { _, id -> id != "stale" }))
        val launch = (integration.entryPoint.button(EntryPoint.ORDER_SEARCH_CARD, order) as Button.Visible).launch
        val taken = SearchResult(launch, SearchOutcome.Taken("o1"))
        // From the order search card, a taken order leads back to the screen the search started
        // from.
        assertEquals(MpsNavigation.StayOnSource, integration.router.route(taken))
        // The same launch again, now with an outcome that would open something, stays put.
        assertEquals(MpsNavigation.StayOnSource, integration.router.route(taken.copy(outcome = SearchOutcome.RegularSearch)))

        val stale = SearchSubject.Order(OrderRef(id = "stale", number = "4321"))
        val card = (integration.entryPoint.button(EntryPoint.DISBAND_ORDER_CARD, stale) as Button.Visible).launch
        // A taken target that freshness reports as not fresh yields TargetsUpdated instead of
        // opening anything.
        assertEquals(MpsNavigation.TargetsUpdated, integration.router.route(SearchResult(card, SearchOutcome.Taken("stale"))))

        val sector = SearchSubject.Sector("s1", listOf(OrderRef("o1", "1234"), OrderRef("o2", "5678")))
        val found = (integration.entryPoint.button(EntryPoint.DISBAND_SECTOR, sector) as Button.Visible).launch
        // Only found ids that belong to the sector are passed on, and each only once. x is not one
        // of the sector's orders, and the repeated o2 appears once.
        assertEquals(
            MpsNavigation.OpenFoundInSector("s1", listOf("o2")),
            integration.router.route(SearchResult(found, SearchOutcome.ShowFound(listOf("o2", "x", "o2")))),
        )
    }

    @Test
    fun buttonHiddenWhenTheFeatureIsOffOrTheInventoryIsNotInWork() {
        val engine = { FakeVisualDigitRecognizer() }
        // The feature config turns the feature off, which hides the button whatever the
        // recognizer.
        val off = DaltadexSetup(config = { DaltadexFeatureConfig(enabled = false) }, recognizerFactory = engine)
        assertFalse(shown(off, EntryPoint.ORDER_SEARCH_CARD, order))
        val shoes = SearchSubject.Product(ProductRef(id = "p1", article = "123", isShoes = true))
        val on = DaltadexSetup(recognizerFactory = engine)
        // On the interim inventory card, the button shows for a shoe product only while the
        // inventory is in work.
        assertFalse(shown(on, EntryPoint.INVENTORY_INTERIM_CARD, shoes, ScreenContext(inventoryInWork = false)))
        assertTrue(shown(on, EntryPoint.INVENTORY_INTERIM_CARD, shoes, ScreenContext(inventoryInWork = true)))
        // A subject of another mode than the entry's is an integration error.
        val wrongMode = runCatching { install(on).entryPoint.button(EntryPoint.ORDER_INFO, shoes) }
        // ORDER_INFO with a product subject makes button throw IllegalArgumentException.
        assertTrue(wrongMode.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun buttonHiddenAfterALicenceDeviceOrModelFailureOfTheWarmUp() {
        val failures = listOf(
            FakeVisualDigitRecognizer(initializeError = RecognizerErrorCode.LICENSE_INVALID) to HiddenReason.LICENSE,
            FakeVisualDigitRecognizer(deviceSupport = DeviceSupport.UNSUPPORTED) to HiddenReason.DEVICE_UNSUPPORTED,
            FakeVisualDigitRecognizer(initializeError = RecognizerErrorCode.MODEL_LOAD_FAILED) to HiddenReason.MODEL,
        )
        // Each recognizer fails its warm-up in a different way. The button must be hidden, and the
        // gate must report the matching HiddenReason.
        for ((engine, reason) in failures) {
            val setup = DaltadexSetup(recognizerFactory = { engine })
            assertFalse(reason.name, shown(setup, EntryPoint.ORDER_INFO, order))
            // DaltadexIntegration.current is the integration that shown has just installed.
            assertEquals(reason, DaltadexIntegration.current.gate.blockedReason.value)
        }
    }

    @Test
    fun deniedCameraPermissionShowsItsScreen() {
        val integration = install(DaltadexSetup(recognizerFactory = { FakeVisualDigitRecognizer(annotations = scene) }))
        // Builds the search intent straight from the contract, without a host button.
        val launch = (integration.entryPoint.button(EntryPoint.ORDER_INFO, order) as Button.Visible).launch
        val intent = DaltadexSearchContract().createIntent(app, launch)
        val search = Robolectric.buildActivity(DaltadexSearchActivity::class.java, intent).setup().get()
        search.onBackPressedDispatcher.onBackPressed()
        // Without a granted permission, the activity requests only CAMERA, and the test answers
        // with a denial.
        val asked = shadowOf(search).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the denial message appears, the button that opens the settings must be shown too.
        assertTrue(texts(search).toString(), waitUntil { "Доступ к камере запрещён, разрешите его в настройках" in texts(search) })
        assertTrue("Открыть настройки" in texts(search))
    }

    private fun install(setup: DaltadexSetup) = DaltadexIntegration.install(app, setup)

    /**
     * Builds a plain activity, sets the composable as its content, and idles so the first
     * composition has run.
     */
    private fun host(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }
            .also { idle() }

    /**
     * Installs the setup, places its button in a new host, and reports whether the button's label
     * appears.
     */
    private fun shown(setup: DaltadexSetup, entry: EntryPoint, subject: SearchSubject, context: ScreenContext = ScreenContext()): Boolean {
        val integration = install(setup)
        val host = host { SmartSearchButton(entry, subject, onResults = {}, context = context, integration = integration) }
        idle()
        return "Умный поиск" in texts(host)
    }

    /**
     * Advances the main looper clock by 100 ms, which is also what lets the paused Choreographer
     * deliver frames.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Like idle, but repeats every 10 ms for up to 10 seconds until the condition holds, and
     * returns false on timeout.
     */
    private fun waitUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Searches the view tree depth-first for the Compose root that exposes semantics. Returns null
     * if the activity shows no Compose content.
     */
    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Flattens the semantics tree in pre-order, each parent before its children.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Lays the window out first, so the texts reflect the latest state.
     */
    private fun texts(activity: ComponentActivity): List<String> = ComposeWindow(activity).apply { layOut() }.texts()

    /**
     * Clicks the first node whose text exactly equals the label and that has a click action. first
     * throws if no node matches, and the trailing idle lets the click's effects run.
     */
    private fun click(activity: Activity, text: String) {
        val root = composeRoot(activity.window.decorView)!!
        nodes(root.semanticsOwner.rootSemanticsNode).first {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true &&
                it.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}

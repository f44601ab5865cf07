package io.daltadex.staffapp.feature.daltadex.integration.android

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

import io.daltadex.staffapp.feature.daltadex.config.SyncResult
import io.daltadex.staffapp.feature.daltadex.integration.DefaultDaltadexEntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.ModelUpdates
import io.daltadex.staffapp.feature.daltadex.integration.OutcomeRouter
import io.daltadex.staffapp.feature.daltadex.integration.RecognizerWarmup
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexEntryPoint
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexErrorReporter
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexGate
import io.daltadex.staffapp.feature.daltadex.integration.featureConfigSource
import io.daltadex.staffapp.feature.daltadex.integration.resolveProfile
import io.daltadex.staffapp.feature.daltadex.search.core.DeviceProfile
import io.daltadex.staffapp.feature.daltadex.search.core.SearchConfig
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener

import kotlinx.coroutines.MainScope

/**
 * Фасад приложения над Daltadex: единая точка на всю интеграцию (Application-скоуп).
 * Композиция зависимостей: warmup, gate, entryPoint, router, события/ошибки, telemetry.
 */
class DaltadexIntegration private constructor(
  val setup: DaltadexSetup,
) {
  /**
   * Слой событий: при наличии telemetry — сначала в её слушатель,
   * затем в потребительский sink.
   */
  val events: SessionEventListener = setup.telemetry?.let { telemetry ->
    SessionEventListener { event ->
      telemetry.sessionListener.onEvent(event)
      // Telemetry sees each event first; an exception there skips the application listener.
      setup.eventListener.onEvent(event)
    }
  } ?: setup.eventListener

  /** Репортер ошибок: при telemetry — запись ошибки в телеметрию, затем в репортер приложения. */
  val errors: DaltadexErrorReporter = setup.telemetry?.let { telemetry ->
    DaltadexErrorReporter { error, cause ->
      telemetry.recordError(error)
      // Same order as events: if recordError throws, the application reporter is not called.
      setup.errorReporter.report(error, cause)
    }
  } ?: setup.errorReporter

  /**
   * Источник флагов: при [DaltadexSetup.remoteConfig] — источник из его репозитория,
   * иначе переданный источник.
   */
  val gate = DaltadexGate(
    config = setup.remoteConfig?.repository?.featureConfigSource() ?: setup.config,
    true,
  )

  /** Тёплый загрузчик распознавателя; при telemetry фабрика оборачивается. */
  internal val warmup: RecognizerWarmup = RecognizerWarmup(
    factory = setup.telemetry?.let { telemetry ->
      { telemetry.wrapRecognizer(setup.recognizerFactory()) }
    } ?: setup.recognizerFactory,
    scope = MainScope(),
    gate = gate,
    recognizerConfig = setup.recognizerConfig,
    reporter = errors,
  )

  /** Фасад запуска. */
  val entryPoint: DaltadexEntryPoint = DefaultDaltadexEntryPoint(gate)

  /** Маршрутизация результатов приложения. */
  val router: OutcomeRouter = OutcomeRouter(setup.freshness)

  // --- Обновление моделей ---

  private val modelUpdates = ModelUpdates(warmup, errors)

  /** Колбэк может прийти не с main-потока — переносим обработку на main. */
  private val modelListener: (SyncResult) -> Unit = { result ->
    mainHandler.post { modelUpdates.onResult(result) }
  }

  /**
   * Declared after modelListener, which reads it only when invoked; install registers the listener
   * after construction, so the handler is set by then.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Реакция на нехватку памяти: начиная с фонового уровня трима
   * и при low memory гасим движок.
   */
  private val memoryCallbacks = object : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
      // Levels from TRIM_MEMORY_BACKGROUND up, such as MODERATE and COMPLETE, free the engine;
      // RUNNING_* and UI_HIDDEN are lower and keep it.
      if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
        warmup.trimMemory()
      }
    }

    @Deprecated("ComponentCallbacks2 contract")
    override fun onLowMemory() {
      warmup.trimMemory()
    }

    // Required by the interface; configuration changes need no action here.
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
  }

  /**
   * Конфигурация поиска: снимок удалённой конфигурации поверх локальной
   * (или локальная), с профилем устройства, разрешённым по профилю движка.
   */
  fun searchConfig(): SearchConfig =
    (setup.remoteConfig?.current()?.toSearchConfig(setup.searchConfig)
      ?: setup.searchConfig).let { config ->
      config.copy(
        deviceProfile = resolveProfile(config.deviceProfile, warmup.engineProfile),
      )
    }

  /** Профиль устройства: заданный удалённо, разрешённый по профилю движка. */
  fun deviceProfile(): DeviceProfile =
    resolveProfile(
      setup.remoteConfig?.current()?.configuredProfile(),
      warmup.engineProfile,
    )

  /** Целевой FPS из удалённой конфигурации; null — не задан. */
  fun targetFps(): Int? =
    setup.remoteConfig?.current()?.performance?.targetFps

  companion object {
    @Volatile
    private var instance: DaltadexIntegration? = null

    /** Синглтон интеграции; требует предварительного install. */
    val current: DaltadexIntegration
      get() = checkNotNull(instance) {
        "DaltadexIntegration.install не вызван в Application.onCreate"
      }

    /**
     * Регистрация в приложении (из Application.onCreate): колбэки памяти
     * и подписка на обновления моделей; синглтон читается через current.
     * Повтор — перерегистрация.
     */
    fun install(application: Application, setup: DaltadexSetup = DaltadexSetup()): DaltadexIntegration {
      // Unregister the previous instance first, so its memory callbacks and model listener stop
      // firing and neither the application nor the remote config keeps holding it.
      instance?.let { previous ->
        application.unregisterComponentCallbacks(previous.memoryCallbacks)
        // Removed from the previous setup's remoteConfig, which may differ from the new one.
        previous.setup.remoteConfig?.removeModelListener(previous.modelListener)
      }
      val integration = DaltadexIntegration(setup)
      application.registerComponentCallbacks(integration.memoryCallbacks)
      // Without remoteConfig no model listener is registered, so model updates never reach warmup.
      setup.remoteConfig?.addModelListener(integration.modelListener)
      // Published only after both registrations; @Volatile makes the latest instance visible to
      // readers on other threads.
      instance = integration
      return integration
    }
  }
}

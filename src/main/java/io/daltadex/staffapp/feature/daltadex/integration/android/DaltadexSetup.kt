package io.daltadex.staffapp.feature.daltadex.integration.android

import io.daltadex.sdk.core.createVisualDigitRecognizer
import io.daltadex.sdk.recognizer.RecognizerConfig
import io.daltadex.sdk.recognizer.VisualDigitRecognizer
import io.daltadex.staffapp.feature.daltadex.camera.CameraOwner
import io.daltadex.staffapp.feature.daltadex.config.android.DaltadexConfig
import io.daltadex.staffapp.feature.daltadex.integration.TargetFreshness
import io.daltadex.staffapp.feature.daltadex.integration.TargetRefresh
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexConfigSource
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexErrorReporter
import io.daltadex.staffapp.feature.daltadex.integration.DaltadexFeatureConfig
import io.daltadex.staffapp.feature.daltadex.search.core.SearchConfig
import io.daltadex.staffapp.feature.daltadex.search.core.SessionEventListener
import io.daltadex.staffapp.feature.daltadex.search.ui.SearchUiConfig
import io.daltadex.staffapp.feature.daltadex.telemetry.android.DaltadexTelemetry

/**
 * Конфигурация интеграции. Зависимости — инъекцией.
 * Callback'и фронтенда: [eventListener] — аналитика,
 * [errorReporter] — ошибки. Флаги фича-гейта задаются через [config].
 */
class DaltadexSetup(
  val config: DaltadexConfigSource = DaltadexConfigSource { DaltadexFeatureConfig() },
  val recognizerConfig: RecognizerConfig = RecognizerConfig(),
  val recognizerFactory: () -> VisualDigitRecognizer = ::createVisualDigitRecognizer,
  val cameraOwner: CameraOwner = CameraOwner(),
  /** Полная замена предиката свежести. */
  val freshness: TargetFreshness = TargetFreshness { _, _ -> true },
  /** Режим обновления цели; по умолчанию выключен. */
  val targetRefresh: TargetRefresh = TargetRefresh.NONE,
  val searchConfig: SearchConfig = SearchConfig(),
  val searchUiConfig: SearchUiConfig = SearchUiConfig(),
  val eventListener: SessionEventListener = SessionEventListener {},
  val errorReporter: DaltadexErrorReporter = DaltadexErrorReporter.NONE,
  /**
   * Телеметрия. Задана — события и ошибки проходят через неё,
   * а recognizerFactory оборачивается.
   */
  val telemetry: DaltadexTelemetry? = null,
  /**
   * Удалённая конфигурация. Задана — источник флагов из её репозитория
   * заменяет [config], её снимок применяется к конфигурации поиска,
   * а на неё подписываются обновления моделей.
   */
  val remoteConfig: DaltadexConfig? = null,
)

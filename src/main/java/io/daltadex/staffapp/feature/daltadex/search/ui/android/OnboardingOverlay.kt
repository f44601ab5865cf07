package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.daltadex.staffapp.feature.daltadex.search.ui.OnboardingPage
import io.daltadex.staffapp.feature.daltadex.search.ui.OnboardingUi
import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/**
 * The label is resolved during composition, so it follows the current locale. Color and size are
 * fixed here.
 */
private val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = UiText(UiMessage.ACTION_SKIP).resolve(), color = DaltadexColors.onSurface, fontSize = 16.sp)
}

/**
 * Overlay онбординга поиска полок.
 *
 * - Тексты шага (метка шага, заголовок, тело) берутся из [OnboardingUi] через `resolve()`.
 * - «Дальше» — primary Button; «Пропустить» — TextButton; на последнем шаге Пропустить скрыт.
 * - Весь контент живёт в одном `verticalScroll`-Column высотой не меньше видимой области
 *   (`heightIn(min = maxHeight)`), а кнопки действий прижаты к низу через
 *   `Arrangement.SpaceBetween`. Высота контейнера [BoxWithConstraints] ограничена
 *   видимой областью после `statusBarsPadding` + `navigationBarsPadding`, поэтому при
 *   крупном шрифте, на мелком экране или в ландшафте блок действий остаётся доступным.
 */
@Composable
fun OnboardingOverlay(
    onboarding: OnboardingUi,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    // The background is applied before the inset paddings, so the surface colour also fills behind
    // the status and navigation bars. Only the content and `maxHeight` are reduced by the insets.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .background(DaltadexColors.surface)
                .statusBarsPadding()
                .navigationBarsPadding(),
    ) {
        // Высота видимой области после insets (статус-бар сверху, панель навигации
        // снизу): верхний блок занимает весь зазор и выталкивает блок действий вниз.
        val minHeight = maxHeight
        // Один прокручиваемый столбец: метка шага, иллюстрация, заголовок и тело — сверху,
        // а строка кнопок прижата к низу. Столбец не ниже видимой области
        // (`heightIn(min = minHeight)`) и прокручивается, если контент не помещается,
        // так что ни Далее/Пропустить, ни тело шага не становятся недоступными.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = minHeight)
                    .padding(DaltadexDimens.screenPadding),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Верхний блок: метка шага → иллюстрация → заголовок → тело.
            Column {
                Text(
                    text = resolve(onboarding.step),
                    fontSize = 14.sp,
                    color = DaltadexColors.onSurfaceVariant,
                )
                Spacer(Modifier.height(24.dp))
                Illustration(
                    page = onboarding.illustration,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                )
                Spacer(Modifier.height(24.dp))
                // Заголовок шага помечен как heading для доступности.
                Text(
                    text = resolve(onboarding.title),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = DaltadexColors.onSurface,
                    modifier =
                        Modifier.semantics(mergeDescendants = false) {
                            // With `mergeDescendants = false`, only the title itself is announced
                            // as a heading, without absorbing neighbouring semantics.
                            heading()
                        },
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = resolve(onboarding.text),
                    fontSize = 17.sp,
                    color = DaltadexColors.onSurface,
                )
            }

            // Строка действий: слева «Пропустить» (TextButton), справа
            // «Далее»/«Понятно» (Button, primary). `Spacer(weight)` отделяет кнопки,
            // когда обе видны, и прижимает правую кнопку к правому краю,
            // когда «Пропустить» исчезает на последнем шаге.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On the last step `onSkip` cannot be triggered from this overlay. Only `onNext`
                // remains reachable.
                if (!onboarding.isLast) {
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier.heightIn(min = DaltadexDimens.minTouch),
                        content = skipButtonContent,
                    )
                }
                Spacer(Modifier.width(8.dp).weight(1f))
                Button(
                    onClick = onNext,
                    modifier = Modifier.heightIn(min = DaltadexDimens.minTouch),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = DaltadexColors.primary,
                            contentColor = DaltadexColors.onPrimary,
                        ),
                ) {
                    // The same `onNext` callback is used on every step. Only the label changes to
                    // "got it" on the last step.
                    Text(
                        resolve(
                            UiText(
                                if (onboarding.isLast) {
                                    UiMessage.ACTION_GOT_IT
                                } else {
                                    UiMessage.ACTION_NEXT
                                },
                            ),
                        ),
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}

/** Иллюстрация на шаг: контур телефона, контур полки, секущая, рамки. */
@Composable
private fun Illustration(page: OnboardingPage, modifier: Modifier) {
    // The canvas size comes entirely from the caller's modifier, which here is full width and
    // 160dp tall. Every coordinate below is a fraction of that size.
    Canvas(modifier = modifier) {
        when (page) {
            OnboardingPage.HOLD -> drawPhone(center = Offset(size.width / 2f, size.height / 2f))
            OnboardingPage.DISTANCE -> {
                // The phone is centred at 25% of the width and the shelf at 80%. The connecting
                // line at 85% of the height runs between 30% and 75% of the width.
                drawPhone(center = Offset(size.width * 0.25f, size.height / 2f))
                drawShelf(center = Offset(size.width * 0.8f, size.height / 2f))
                // Горизонтальная секущая.
                drawLine(
                    color = DaltadexColors.primary,
                    start = Offset(size.width * 0.3f, size.height * 0.85f),
                    end = Offset(size.width * 0.75f, size.height * 0.85f),
                    strokeWidth = 3.dp.toPx(),
                )
            }
            OnboardingPage.FRAMES -> {
                // Две рамки: основная (1-я) + побочная (2-я).
                val w = size.width * 0.28f
                // Both frames share this size. The left one spans 12–40% of the width and the
                // right one 58–86%, so they never touch.
                val h = size.height * 0.3f
                drawRect(
                    color = DaltadexColors.framePrimary,
                    topLeft = Offset(size.width * 0.12f, size.height * 0.35f),
                    size = Size(w, h),
                    style = Stroke(width = DaltadexDimens.framePrimaryStroke.toPx()),
                )
                // The secondary frame uses `frameStroke` rather than `framePrimaryStroke`, so its
                // outline weight differs from the primary frame.
                drawRect(
                    color = DaltadexColors.frameSecondary,
                    topLeft = Offset(size.width * 0.58f, size.height * 0.35f),
                    size = Size(w, h),
                    style = Stroke(width = DaltadexDimens.frameStroke.toPx()),
                )
            }
        }
    }
}

/** Контур телефона по центру (портрет). */
private fun DrawScope.drawPhone(center: Offset) {
    // Width is taken from the canvas height, not its width, so the phone stays portrait-shaped
    // whatever the canvas width. With the 160dp canvas the outline is 72dp wide and 136dp tall.
    val w = size.height * 0.45f
    // At 85% of the height and centred vertically, the outline leaves 7.5% of the height free
    // above and below.
    val h = size.height * 0.85f
    drawRoundRect(
        color = DaltadexColors.onSurface,
        topLeft = Offset(center.x - w / 2, center.y - h / 2),
        size = Size(w, h),
        cornerRadius = CornerRadius(12.dp.toPx()),
        style = Stroke(width = 3.dp.toPx()),
    )
}

/** Контур полки: прямоугольник с двумя зонами. */
private fun DrawScope.drawShelf(center: Offset) {
    // The shelf width scales with the canvas width and its height with the canvas height, so
    // unlike the phone its proportions change with the screen width.
    val w = size.width * 0.3f
    val h = size.height * 0.7f
    drawRect(
        color = DaltadexColors.onSurfaceVariant,
        topLeft = Offset(center.x - w / 2, center.y - h / 2),
        size = Size(w, h),
        style = Stroke(width = 3.dp.toPx()),
    )
    // Линия секции.
    drawLine(
        color = DaltadexColors.onSurfaceVariant,
        start = Offset(center.x - w / 2, center.y),
        end = Offset(center.x + w / 2, center.y),
        strokeWidth = 3.dp.toPx(),
    )
    // The upper zone is half the shelf width and horizontally centred. It spans from h/3 to 5h/24
    // above the centre, so it stays above the section line. With h = 112dp that is about 37dp to
    // 23dp above the centre.
    drawRect(
        color = DaltadexColors.framePrimary,
        topLeft = Offset(center.x - w / 4, center.y - h / 3),
        size = Size(w / 2, h / 8),
    )
    // The lower zone starts h/6 below the centre and ends 7h/24 below it, inside the shelf's
    // bottom edge at h/2.
    drawRect(
        color = DaltadexColors.frameSecondary,
        topLeft = Offset(center.x - w / 4, center.y + h / 6),
        size = Size(w / 2, h / 8),
    )
}

/*
 * Turns UiMessage values into localized text: resId picks the string resource for a message, and
 * the composable resolve first resolves any nested UiText arguments, then formats the string with
 * Compose's stringResource. Resolution therefore has to run inside composition. The plain function
 * form delegates to the extension and gets its own JVM name, because on the JVM a top-level
 * resolve(UiText) would otherwise clash with the compiled signature of the UiText.resolve
 * extension.
 */
package io.daltadex.staffapp.feature.daltadex.search.ui.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.daltadex.staffapp.feature.daltadex.search.ui.R
import io.daltadex.staffapp.feature.daltadex.search.ui.UiMessage
import io.daltadex.staffapp.feature.daltadex.search.ui.UiText

/** Маппинг [UiMessage] → ключ строкового ресурса. */
fun UiMessage.resId(): Int = when (this) {
    // The when is an expression with no else branch, so it must cover every UiMessage constant,
    // and a new constant fails to compile until it gets a branch here. Each constant maps to the
    // resource named daltadex_ plus the constant in lower case, e.g. ACTION_NEXT maps to
    // daltadex_action_next.
    UiMessage.INIT_CAMERA -> R.string.daltadex_init_camera
    UiMessage.INIT_PREPARING -> R.string.daltadex_init_preparing
    UiMessage.SEARCHING_ORDER -> R.string.daltadex_searching_order
    UiMessage.SEARCHING_SHOES -> R.string.daltadex_searching_shoes
    UiMessage.SEARCHING_SECTOR -> R.string.daltadex_searching_sector
    UiMessage.FOUND_TITLE -> R.string.daltadex_found_title
    UiMessage.PAUSED -> R.string.daltadex_paused
    UiMessage.PAUSED_SYSTEM -> R.string.daltadex_paused_system
    UiMessage.RESUMED -> R.string.daltadex_resumed
    UiMessage.NO_NETWORK -> R.string.daltadex_no_network
    UiMessage.COUNTER -> R.string.daltadex_counter
    UiMessage.MORE -> R.string.daltadex_more
    UiMessage.PLACES_FOUND -> R.string.daltadex_places_found
    UiMessage.PLACE_OF -> R.string.daltadex_place_of
    UiMessage.ORDER_CODE -> R.string.daltadex_order_code
    UiMessage.ARTICLE_CODE -> R.string.daltadex_article_code
    UiMessage.SIMILAR_CODES -> R.string.daltadex_similar_codes
    UiMessage.NOT_FOUND_TITLE -> R.string.daltadex_not_found_title
    UiMessage.NOT_FOUND_SUBTITLE -> R.string.daltadex_not_found_subtitle
    UiMessage.CHECK_NUMBER_VISIBLE -> R.string.daltadex_check_number_visible
    UiMessage.CHECK_LIGHT -> R.string.daltadex_check_light
    UiMessage.CHECK_LENS -> R.string.daltadex_check_lens
    UiMessage.CHECK_DISTANCE -> R.string.daltadex_check_distance
    UiMessage.CHECK_ANGLE -> R.string.daltadex_check_angle
    UiMessage.REGULAR_SEARCH_OFFER -> R.string.daltadex_regular_search_offer
    UiMessage.IMG_01 -> R.string.daltadex_img_01
    UiMessage.IMG_02 -> R.string.daltadex_img_02
    UiMessage.IMG_03 -> R.string.daltadex_img_03
    UiMessage.IMG_04 -> R.string.daltadex_img_04
    UiMessage.IMG_05 -> R.string.daltadex_img_05
    UiMessage.CAM_01 -> R.string.daltadex_cam_01
    UiMessage.CAM_02 -> R.string.daltadex_cam_02
    UiMessage.CAM_03 -> R.string.daltadex_cam_03
    UiMessage.CAM_04 -> R.string.daltadex_cam_04
    UiMessage.CAM_05 -> R.string.daltadex_cam_05
    UiMessage.CAM_06 -> R.string.daltadex_cam_06
    UiMessage.DEV_01 -> R.string.daltadex_dev_01
    UiMessage.DEV_02 -> R.string.daltadex_dev_02
    UiMessage.DEV_03 -> R.string.daltadex_dev_03
    UiMessage.DEV_04 -> R.string.daltadex_dev_04
    UiMessage.MDL_01 -> R.string.daltadex_mdl_01
    UiMessage.MDL_03 -> R.string.daltadex_mdl_03
    UiMessage.LIC_01 -> R.string.daltadex_lic_01
    UiMessage.SYS_03 -> R.string.daltadex_sys_03
    UiMessage.SES_01_ORDERS -> R.string.daltadex_ses_01_orders
    UiMessage.SES_01_SHOES -> R.string.daltadex_ses_01_shoes
    UiMessage.SES_03 -> R.string.daltadex_ses_03
    UiMessage.ERROR_CODE -> R.string.daltadex_error_code
    UiMessage.ACTION_ALLOW -> R.string.daltadex_action_allow
    UiMessage.ACTION_OPEN_SETTINGS -> R.string.daltadex_action_open_settings
    UiMessage.ACTION_RETRY -> R.string.daltadex_action_retry
    UiMessage.ACTION_BACK -> R.string.daltadex_action_back
    UiMessage.ACTION_CONTINUE_SEARCH -> R.string.daltadex_action_continue_search
    UiMessage.ACTION_FINISH -> R.string.daltadex_action_finish
    UiMessage.ACTION_REGULAR_SEARCH -> R.string.daltadex_action_regular_search
    UiMessage.ACTION_DONE -> R.string.daltadex_action_done
    UiMessage.ACTION_TAKE -> R.string.daltadex_action_take
    UiMessage.ACTION_WRONG_OBJECT -> R.string.daltadex_action_wrong_object
    UiMessage.ACTION_PAUSE -> R.string.daltadex_action_pause
    UiMessage.ACTION_RESUME -> R.string.daltadex_action_resume
    UiMessage.ACTION_TORCH_ON -> R.string.daltadex_action_torch_on
    UiMessage.ACTION_TORCH_OFF -> R.string.daltadex_action_torch_off
    UiMessage.ACTION_HELP -> R.string.daltadex_action_help
    UiMessage.ACTION_NEXT -> R.string.daltadex_action_next
    UiMessage.ACTION_SKIP -> R.string.daltadex_action_skip
    UiMessage.ACTION_GOT_IT -> R.string.daltadex_action_got_it
    UiMessage.ACTION_CLOSE -> R.string.daltadex_action_close
    UiMessage.ACTION_SHOW_FOUND -> R.string.daltadex_action_show_found
    UiMessage.ACTION_SHOW_LIST -> R.string.daltadex_action_show_list
    UiMessage.ACTION_HIDE_LIST -> R.string.daltadex_action_hide_list
    UiMessage.PANEL_FOUND -> R.string.daltadex_panel_found
    UiMessage.PANEL_NOT_FOUND -> R.string.daltadex_panel_not_found
    UiMessage.PANEL_TAKEN -> R.string.daltadex_panel_taken
    UiMessage.PANEL_EMPTY_FOUND -> R.string.daltadex_panel_empty_found
    UiMessage.ONBOARDING_STEP -> R.string.daltadex_onboarding_step
    UiMessage.ONBOARDING_HOLD_TITLE -> R.string.daltadex_onboarding_hold_title
    UiMessage.ONBOARDING_HOLD_TEXT -> R.string.daltadex_onboarding_hold_text
    UiMessage.ONBOARDING_DISTANCE_TITLE -> R.string.daltadex_onboarding_distance_title
    UiMessage.ONBOARDING_DISTANCE_TEXT -> R.string.daltadex_onboarding_distance_text
    UiMessage.ONBOARDING_FRAMES_TITLE -> R.string.daltadex_onboarding_frames_title
    UiMessage.ONBOARDING_FRAMES_TEXT -> R.string.daltadex_onboarding_frames_text
    UiMessage.A11Y_PREVIEW -> R.string.daltadex_a11y_preview
    UiMessage.A11Y_FRAME -> R.string.daltadex_a11y_frame
    UiMessage.A11Y_FRAME_PRIMARY -> R.string.daltadex_a11y_frame_primary
    UiMessage.A11Y_FRAME_SELECT -> R.string.daltadex_a11y_frame_select
    UiMessage.A11Y_TORCH_ON -> R.string.daltadex_a11y_torch_on
    UiMessage.A11Y_TORCH_OFF -> R.string.daltadex_a11y_torch_off
    UiMessage.A11Y_CHECK_ITEM -> R.string.daltadex_a11y_check_item
}

/**
 * Args are handed to the format in list order, so their number and types must fit the placeholders
 * of the chosen resource; values that are not UiText pass through unchanged.
 */
@Composable
fun UiText.resolve(): String {
    // Nested UiText args are resolved recursively before formatting, so a placeholder receives
    // localized text rather than the UiText object. For a message whose only arg is another
    // UiText, that inner message is looked up first and its string becomes the first format
    // argument. Each level of nesting costs one more resource lookup.
    val materializedArgs = args.map { value -> if (value is UiText) value.resolve() else value }
    // The list is spread into the vararg so each element becomes its own format argument; passing
    // the array unspread would give the formatter a single Array argument.
    return stringResource(message.resId(), *materializedArgs.toTypedArray())
}

/** Function form of [UiText.resolve], the one the screen uses. */
@Composable
@JvmName("resolveText")
fun resolve(text: UiText): String = text.resolve()

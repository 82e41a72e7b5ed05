/*
 * Renders the setup flow's found-device screen in Compose. Each tap does one of three things: it
 * sends a SetupIntent through SetupActions.intent, it launches an activity by class name within
 * the app's own package, or it calls a callback supplied by the caller (help adding a TV, the Plus
 * choice, or sheet dismissal). SetupState.Found and SetupExtras are read-only inputs here. The
 * caller decides whether the theme sheet is visible through themeSheetOpen. The cleanup and home
 * goal rows share one highlight style, switched by a single remembered flag.
 */
package tv.garverio.feature.setup

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.SafetyLine
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.CytTheme

// Found-device screen: title and intro, the goal rows, the action buttons and the safety line,
// plus the theme bottom sheet.
@Composable
private fun FoundScreen(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    privacyAvailable: Boolean,
    onHelpAddTv: () -> Unit,
    plusChoice: (Boolean, () -> Unit) -> Unit,
    themeSheetOpen: Boolean,
    onDismissSheet: () -> Unit,
) {
    // The context is read during composition because the onClick lambdas below are not composable
    // and cannot read LocalContext themselves.
    val context: Context = LocalContext.current
    // Held in remembered state, so its value survives recomposition; it starts false, and while
    // false the goal rows below get no border, no tag and the theme's primary text color.
    val unlocked by remember { mutableStateOf(false) }
    ScreenScaffold {
        ScreenTitle(stringResource(R.string.cyt_ai_goal_title), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.cyt_ai_goal_intro), modifier = Modifier.padding(start = 4.dp, top = 10.dp, bottom = 20.dp))
        ListGroup {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_privacy),
                description = stringResource(if (privacyAvailable) R.string.cyt_ai_goal_privacy_body else R.string.cyt_ai_goal_privacy_empty),
                onClick = {
                    actions.intent(SetupIntent.SelectFreePrivacy)
                },
            )
        }
        // Padding is applied first, then the border if unlocked; the else branch passes the bare
        // Modifier so that then() adds nothing.
        ListGroup(
            modifier = Modifier
                .padding(top = 12.dp)
                .then(
                    if (unlocked) {
                        Modifier.border(1.dp, Color(0xFF72E7BF), RoundedCornerShape(16.dp))
                    } else {
                        Modifier
                    }
                ),
        ) {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_cleanup),
                description = stringResource(R.string.cyt_ai_goal_cleanup_body),
                tag = if (unlocked) stringResource(R.string.cyt_ai_goal_unlocked) else null,
                accent = if (unlocked) Color(0xFF72E7BF) else CytTheme.colors.textPrimary,
                onClick = {
                    plusChoice(true) { actions.intent(SetupIntent.SelectPlusPlan) }
                },
            )
        }
        ListGroup(
            modifier = Modifier
                .padding(top = 12.dp)
                .then(
                    if (unlocked) {
                        Modifier.border(1.dp, Color(0xFF72E7BF), RoundedCornerShape(16.dp))
                    } else {
                        Modifier
                    }
                ),
        ) {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_home),
                description = stringResource(R.string.cyt_ai_goal_home_body),
                tag = if (unlocked) stringResource(R.string.cyt_ai_goal_unlocked) else null,
                accent = if (unlocked) Color(0xFF72E7BF) else CytTheme.colors.textPrimary,
                onClick = {
                    context.startActivity(
                        Intent()
                            .setClassName(context.packageName, "tv.garverio.app.LibraryActivity")
                            .putExtra("category", "home")
                    )
                },
            )
        }
        // Customise goes through the flow, which opens the CUSTOMISE sheet, unlike the theme
        // sheet, whose visibility comes in as a parameter.
        TertiaryButton(
            text = stringResource(R.string.found_customise),
            onClick = { actions.intent(SetupIntent.Open(Sheet.CUSTOMISE)) },
            modifier = Modifier.padding(top = 20.dp),
        )
        // Opens the installed-apps inventory for the found TV, keyed by tvId from the Found state.
        TertiaryButton(
            text = stringResource(R.string.cyt_ai_all_installed_apps),
            onClick = {
                context.startActivity(
                    Intent()
                        .setClassName(context.packageName, "tv.garverio.app.TvAppInventoryActivity")
                        .putExtra("tvId", state.tvId)
                )
            },
        )
        // This note sits directly under the inventory button, with only a small top padding
        // separating them.
        Body(
            text = stringResource(R.string.cyt_ai_profile_not_all_apps),
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        )
        // Shown only for an unrecognised model, both the banner and the help button appear
        // together, and the help action is left entirely to the caller.
        if (extras.unknownModel) {
            Banner(
                text = stringResource(R.string.found_unknown_body),
                tone = BannerTone.INFO,
                modifier = Modifier.padding(top = 16.dp),
            )
            TertiaryButton(
                text = stringResource(R.string.found_help_add_tv),
                onClick = onHelpAddTv,
            )
        }
        SafetyLine(
            text = stringResource(R.string.found_safety),
            modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 16.dp),
        )
    }
    // The sheet is composed outside ScreenScaffold, and closing it only calls onDismissSheet, so
    // the caller must clear themeSheetOpen for it to disappear.
    if (themeSheetOpen) {
        CytBottomSheet(onDismissRequest = onDismissSheet) {
            ThemeContent(extras, actions)
        }
    }
}

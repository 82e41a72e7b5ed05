/*
 * Left out of the build: the first commit's SetupScreensKt.2 WorkingScreen body draws FinishedFor,
 * FailureView, WarmingUp and Playground and reads SetupExtras.current, SetupState.Working.visit and
 * RunState.Running.active/items, none of which this project declares. The built WorkingScreen keeps
 * this wrapper's scaffold and stop sheet and shows workingScreenContent.
 */
package tv.garverio.feature.setup

@Composable
fun WorkingScreen(
    state: SetupState.Working,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    val run = state.run
    // rememberSaveable keeps the pending-confirmation flag through configuration changes. Pressing
    // stop only sets this flag; the cancel intent is sent later, from the sheet.
    val asking = rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        themeId = Glow.Tv,
        actions = {
            ActionColumn {
                // During rollback the button shows the stopping label and is disabled. It is drawn
                // subdued unless highlightStop is set.
                TertiaryButton(
                    text = stringResource(
                        if (extras.rollingBack) R.string.working_stopping else R.string.working_stop,
                    ),
                    onClick = remember(asking) { { asking.value = true } },
                    enabled = !extras.rollingBack,
                    subdued = !extras.highlightStop,
                )
            }
        },
        modifier = modifier,
        topBar = { TopBar(extras) },
    ) {
        val pack = extras.current
        // The branches are checked in order, so a finished run with a pack wins over everything
        // else. A check failure is shown only while there are no items; with items, Playground is
        // shown instead.
        when {
            !run.active && pack != null -> FinishedFor(pack)
            state.visit.checkFailure != null && run.items.isEmpty() -> FailureView(state.visit.checkFailure)
            run.items.isEmpty() -> WarmingUp()
            else -> Playground(run = run, pack = pack, compact = false)
        }
    }
    // A null spec hides the sheet, so it also closes once rollback starts, even if asking is still
    // true. Confirming sends CancelRequested and then clears asking.
    ConfirmSheetFor(
        spec = Confirmations.stopAndUndo.takeIf { asking.value && !extras.rollingBack },
        onConfirm = { actions.intent(SetupIntent.CancelRequested); asking.value = false },
        onDismiss = { asking.value = false },
    )
}

package tv.garverio.feature.manage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SwitchedOffState
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.DiffGroup
import tv.garverio.ui.design.component.DiffGroupSection
import tv.garverio.ui.design.component.DiffItem
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.component.TertiaryButton

@Composable
public fun FlowScope.SwitchedOffScreen(
    state: SwitchedOffState,
    onIntent: (SwitchedOffIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here in composable scope, because the onChoice callback below is not composable and
    // cannot read a composition local itself.
    val plusChoice = LocalPendingPackageChoice.current

    ScreenScaffold(modifier = modifier) {
        // The count in the title is shown even while loading.
        ScreenTitle(text = msg(R.string.switchedoff_title, "count" to state.count), modifier = titleTop)

        when {
            // While loading, only the spinner is shown.
            state.loading -> {
                Box(Modifier.fillMaxWidth().padding(top = 32.dp), contentAlignment = Alignment.Center) { Spinner(size = 24.dp) }
                // This early return also skips both group lists and the trailing gap, so nothing
                // below renders until loading ends.
                return@ScreenScaffold
            }
            // The empty copy appears only when both lists are empty. If only ask groups exist, the
            // intro is shown above them instead.
            state.groups.isEmpty() && state.askGroups.isEmpty() -> {
                Lead(stringResource(R.string.switchedoff_empty), Modifier.padding(top = 12.dp)); Body(stringResource(R.string.switchedoff_empty_sub), Modifier.padding(top = 8.dp))
            }
            else -> Lead(stringResource(R.string.switchedoff_intro), Modifier.padding(top = 12.dp))
        }

        state.groups.forEach { g ->
            val context = LocalContext.current
            // Groups with an empty title are shown under the shared "other" label.
            val groupLabel = g.title.ifEmpty { stringResource(R.string.switchedoff_group_other) }
            SectionLabel(PackageCopy.text(context, groupLabel))
            ListGroup {
                g.rows.forEachIndexed { i, r ->
                    // A hairline between rows only.
                    if (i > 0) ListDivider()
                    // Given to the button as its accessibility description so each row names its
                    // own package.
                    val cd = msg(R.string.switchedoff_put_back_cd, "name" to r.name)
                    ListRow(
                        title = PackageCopy.of(LocalContext.current, r.pkg).title,
                        sub = PackageCopy.of(LocalContext.current, r.pkg).description,
                        trailing = {
                            // Row-local spinner while THIS package is being put back;
                            // other rows stay as-is.
                            if (state.busy != null && state.busy == r.pkg) {
                                Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) { Spinner() }
                            } else {
                                // Every row's button is enabled only while no package is busy, so
                                // no second put-back can be started from here during one.
                                TertiaryButton(
                                    label = stringResource(R.string.switchedoff_put_back),
                                    onClick = { onIntent(SwitchedOffIntent.PutBack(r)) },
                                    enabled = !(state.busy != null),
                                    modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = cd },
                                )
                            }
                        },
                    )
                }
            }
        }

        // Switched-off packages whose keep-or-remove choice still needs an answer,
        // shown with the shared group section.
        state.askGroups.forEach { g ->
            val group = DiffGroup(id = g.id, title = g.title, items = g.rows.map { r ->
                val copy = PackageCopy.of(LocalContext.current, r.pkg)
                DiffItem(
                    id = r.pkg,
                    policy = r.pkg,
                    want = r.off,
                    title = copy.title + if (ChoiceAccess.requiresPlus(r.pkg)) " · Plus" else "",
                    sub   = copy.description + "\n" + copy.effect, // description + what the choice does
                )
            })
            // Choices are routed through switchedOffChoice with the pending Plus choice rather
            // than sent straight to onIntent.
            DiffGroupSection(
                group = group,
                isAsk = true,
                onChoice = { item -> switchedOffChoice(state, plusChoice, onIntent, item) },
                modifier = Modifier.padding(top = 20.dp),
            )
        }
        Gap(24.dp)
    }
}

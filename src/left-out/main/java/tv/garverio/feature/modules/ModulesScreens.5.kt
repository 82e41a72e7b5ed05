/*
 * Left out of the build: the first commit's ModulesScreens.5 DetailScreen loads its module through
 * a ModulesViewModel (loadDetail, a state with detail and cardsEnabled) that this project declares
 * nowhere, and reads Module.brandHex/status. Its body is built as DetailContent, which the public
 * DetailScreen calls; this is the part that doesn't fit.
 */
package tv.garverio.feature.modules

// Detail screen for one module: hero, status notes, chips, what it can do, who made it, and links.
@Composable
private fun DetailScreen(vm: ModulesViewModel, id: String, onBack: () -> Unit, onOpenUrl: (String) -> Unit, devMode: Boolean) {
    // Keyed on id, so the detail loads again only when the id changes, not on every recomposition.
    LaunchedEffect(id) { vm.loadDetail(id) }
    val st by vm.state.collectAsState()
    val d = st.detail
    // Until a detail is loaded only a centred spinner is drawn, and the early return keeps the
    // rest from reading a null detail.
    if (d == null) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(24.dp))
        }
        return
    }
    val m = d.module; val v = d.version; val c = CytTheme.colors
    val accent = run {
        // A missing brandHex, or one parseColor rejects by throwing, gives null, so the hero falls
        // back to glowBrand.
        val s = m.brandHex ?: return@run null
        runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrNull()
    }
    // Paused is a visible state with a reason, not an error.
    val paused = m.status == "paused" || m.status == "removed"
    // Only card modules are affected when cards are switched off.
    val cardsOff = m.type == "card" && !st.cardsEnabled
    ScreenScaffold(onBack = onBack) {
        // (body: DetailContent in ModulesScreens.kt)
    }
}

package tv.garverio.core.flows

/** What the add-on screens send; module ids are the index's ids. */
sealed interface ModulesIntent {
    data object GoAdd : ModulesIntent
    data class Search(val query: String) : ModulesIntent
    data class Open(val id: String) : ModulesIntent
    data object CloseDetail : ModulesIntent
    data class Add(val id: String) : ModulesIntent
    data class Update(val id: String) : ModulesIntent
    data object ConfirmUpdate : ModulesIntent
    data object SkipUpdate : ModulesIntent
    data class Remove(val id: String) : ModulesIntent
    data class ShowCard(val id: String) : ModulesIntent
    data object DismissInstall : ModulesIntent
}

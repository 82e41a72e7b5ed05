/*
 * Writes a plain-language note telling a person what was switched off on a TV and how to undo it
 * with the remote or the phone app. It condenses the journal with ChangeSummary.of and maps each
 * switched-off package to a friendly name from the facts table. It then appends paragraphs whose
 * presence depends on the summary: undo steps and the app list only when something is off, a
 * home-screen paragraph when the home was replaced, and a card hint when something other than
 * LAUNCHER was installed.
 */
package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Tv
import tv.garverio.core.spec.FactsTable

/**
 * Writes the plain-language restore note for a TV.
 */
class PlainRestoreNote : RestoreNote {
    /**
     * @param stockHomeName the label of the TV's own home screen; a generic
     * phrase is used when it is blank.
     */
    override fun text(
        tv: Tv,
        changes: List<ChangeRecord>,
        facts: FactsTable,
        stockHomeName: String,
        dateText: String,
    ): String {
        val summary = ChangeSummary.of(changes)
        // A nickname that sanitizes to empty falls back to the model text.
        val name = TextSafety.oneLine(tv.nickname, maxChars = 40)
            .ifEmpty { TextSafety.oneLine(tv.facts.model, maxChars = 40) }
        // A room that sanitizes to empty becomes null, so no empty parentheses follow the name.
        val room = tv.room?.let {
            TextSafety.oneLine(it, maxChars = 30)
        }?.ifEmpty { null }

        // Friendly names where the facts table has them, otherwise package ids.
        val names = summary.switchedOff
            .map { friendly(it, facts) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)

        // True only when a current home is recorded and it differs from the earlier one. A null
        // homeNow means the home was never changed, and the paragraph is skipped.
        val homeReplaced = summary.homeNow != null && summary.homeNow != summary.homeBefore
        val homeName = TextSafety.oneLine(stockHomeName, maxChars = 40)
            .ifEmpty { "the TV's own home screen" }

        val text = StringBuilder()
        text.append("Restore note for $name").apply { if (room != null) append(" ($room)") }
        text.append('\n').append('\n')
        text.append(
            "This TV was set up on ${TextSafety.oneLine(dateText, maxChars = 40)} " +
                "with Clean Your TV.",
        ).append('\n')
        when {
            names.isEmpty() ->
                text.append("Nothing on it is switched off.").append('\n')

            names.size == 1 ->
                text.append(
                    "One app was switched off. Nothing was deleted, and it can be switched " +
                        "back on with the remote.",
                ).append('\n')

            else ->
                text.append(
                    "${names.size} apps were switched off. Nothing was deleted, and each one " +
                        "can be switched back on with the remote.",
                ).append('\n')
        }

        if (names.isNotEmpty()) {
            text.append('\n')
            text.append("To switch an app back on:").append('\n')
            text.append("1. On the TV, open Settings > Apps > See all apps > Show system apps.")
                .append('\n')
            text.append("2. Pick the app from the list below. It is marked Disabled.").append('\n')
            text.append("3. Choose Enable.").append('\n')
        }

        if (homeReplaced) {
            text.append('\n')
            text.append(
                "To get the old home screen back, enable \"$homeName\" first, then press Home " +
                    "on the remote.",
            ).append('\n')
        }

        // Installing only LAUNCHER, or nothing, skips the card hint.
        if (summary.installed.any { it != LAUNCHER }) {
            text.append('\n')
            text.append(
                "If the TV asks about a card on the home screen, Keep hidden is always a safe answer.",
            ).append('\n')
        }

        if (names.isNotEmpty()) {
            text.append('\n')
            text.append("Switched off:").append('\n')
            // With 45 names, 40 are listed, then "and 5 more". When every name fits, a pointer to
            // the full list on the TV follows instead.
            names.take(MAX_NAMES).forEach { text.append("- ").append(it).append('\n') }
            if (names.size > MAX_NAMES) {
                text.append("- and ${names.size - MAX_NAMES} more, listed on the TV under ")
                    .append("Files > cleanyourtv").append('\n')
            } else {
                text.append('\n')
                text.append("The same list is on the TV under Files > cleanyourtv.").append('\n')
            }
        }

        text.append('\n')
        text.append(
            "The Clean Your TV app on the phone can also put everything back: " +
                "Restore point > Undo everything.",
        )
        // The last line has no trailing newline.
        return text.toString()
    }

    /**
     * Falls back to the package id when the table has no entry, no friendly name, or one that
     * sanitizes to empty. Sorting happens after this mapping, so friendly names and ids are
     * interleaved case-insensitively.
     */
    private fun friendly(pkg: PackageName, facts: FactsTable): String =
        facts.lookup(pkg)?.friendlyName
            ?.let { TextSafety.oneLine(it, maxChars = 60) }
            ?.ifEmpty { null }
            ?: pkg.value

    companion object {
        const val MAX_NAMES = 40
        private val LAUNCHER = PackageName("com.gathin.tvhome")
    }
}

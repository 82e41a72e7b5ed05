package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.model.TvId

/**
 * Builds the support report / bug report. It gathers the latest persisted
 * snapshot of the TV, its resolved profile, the saved home decision, the
 * recorded switched-off set, the about model and the redacted diagnostics
 * tail, then renders them. TV and problem kinds run as separate instances
 * from their screens.
 */
class ReportMachine(
    private val d: ManageDeps,
    scope: CoroutineScope,
    kind: ReportKind,
    private val tvId: TvId?,
) : Machine<ReportState, ReportIntent, ManageEffect>(ReportState(kind), scope) {

    init {
        scope.launch { send(build(kind)) }
    }

    override fun reduce(state: ReportState, event: Any): ReportState =
        if (event is Loaded) {
            state.copy(
                loading = false,
                text = event.text,
                url = event.url,
                available = event.available,
                inLink = event.inLink,
                shareText = event.share,
            )
        } else {
            // Intents never change state. Only the build result does.
            state
        }

    override fun handle(event: Any, before: ReportState, after: ReportState) {
        // Intents are ignored until the report is built, and always for an unavailable TV report,
        // so nothing is copied, opened or shared empty.
        if (after.loading || !after.available) return
        when (event) {
            ReportIntent.CopyAndOpen -> {
                effect(ManageEffect.Copy(after.text))
                effect(ManageEffect.OpenUrl(after.url))
            }

            ReportIntent.Share -> {
                // An empty share text falls back to the displayed text.
                val share = after.shareText.ifEmpty { after.text }
                effect(ManageEffect.Share(share))
            }

            else -> Unit
        }
    }

    private suspend fun build(kind: ReportKind): Loaded {
        // Without an explicit TV, a problem report falls back to the most recently seen one.
        val tv = tvId?.let { d.tv(it) }
            ?: if (kind == ReportKind.PROBLEM && tvId == null) {
                d.tvs.tvs.value.maxByOrNull { it.lastSeenAt }
            } else {
                null
            }
        // Each port is read on its own; a failing one leaves its part empty
        // while cancellation still propagates.
        val input = tv?.let { picked ->
            val snapshot = try {
                d.snapshots.latest(picked.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // Without a snapshot there is no input at all, so the profile, home decision and
            // ledger are not read.
            snapshot?.let {
                val about = d.about
                val profile = try {
                    d.profiles.resolve(snapshot.facts)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                val homeDecision = try {
                    d.homeDecisions.load(picked.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                val switchedOffByUs = try {
                    d.ledger.switchedOffByUs(picked.id).toSet()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    emptySet()
                }
                TvReportInput(
                    about = about,
                    snapshot = snapshot,
                    profile = profile,
                    home = homeDecision,
                    switchedOffByApp = switchedOffByUs,
                )
            }
        }
        return when (kind) {
            ReportKind.TV -> {
                if (input == null) {
                    // The TV report needs a TV with a snapshot. Otherwise it stays unavailable.
                    Loaded(text = "", url = "", available = false)
                } else {
                    val text = TvReport.compact(input)
                    val link = IssueLinks.tvSupport(input, text)
                    // The link carries the compact report; sharing uses the full one.
                    Loaded(
                        text = text,
                        url = link.url,
                        available = true,
                        inLink = link.reportInLink,
                        share = TvReport.text(input),
                    )
                }
            }

            // The problem report is always available, even with no TV input and no readable log.
            ReportKind.PROBLEM -> {
                val logText = try {
                    d.diagnostics.redactedText()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ""
                }
                val text = TvReport.problem(
                    about = d.about,
                    input = input,
                    log = tail(logText),
                )
                val link = IssueLinks.bugReport(d.about, input, text)
                Loaded(
                    text = text,
                    url = link.url,
                    available = true,
                    inLink = link.reportInLink,
                    share = text,
                )
            }
        }
    }

    private data class Loaded(
        val text: String,
        val url: String,
        val available: Boolean,
        val inLink: Boolean = false,
        val share: String = "",
    )

    companion object {
        /** Most log lines the bug report keeps. */
        const val MAX_LOG_LINES = 300

        /** Most log characters the bug report keeps. */
        const val MAX_LOG_CHARS = 40_000

        /** The diagnostics tail, bounded to [MAX_LOG_LINES]/[MAX_LOG_CHARS]. It
         * cuts only on line boundaries, always keeps the first line, drops the
         * oldest lines after it and marks the omission; a log that fits is
         * returned with trailing whitespace trimmed. */
        fun tail(log: String): String {
            val lines = log.trimEnd().lines()
            // An empty or one-line log is returned trimmed and never shortened, even past
            // MAX_LOG_CHARS, because the head is always kept.
            if (lines.size <= 1) return log.trimEnd()

            val head = lines.first()
            val kept = ArrayDeque<String>()
            var spent = head.length
            // Walk newest first, and addFirst restores the original order.
            for (line in lines.drop(1).asReversed()) {
                // Each kept line costs its length plus one for its joining newline. The head
                // counts against MAX_LOG_CHARS but not MAX_LOG_LINES, and the notice counts
                // against neither. The walk stops at the first line that does not fit, so shorter
                // older lines are not tried.
                if (kept.size >= MAX_LOG_LINES || spent + line.length + 1 > MAX_LOG_CHARS) break
                kept.addFirst(line)
                spent += line.length + 1
            }
            // For example, a 501-line log of short lines keeps the head and the newest 300, so 200
            // are reported as left out.
            val omitted = lines.size - 1 - kept.size
            val notice = if (omitted > 0) listOf("($omitted older lines left out)") else emptyList()
            return (listOf(head) + notice + kept).joinToString("\n")
        }
    }
}

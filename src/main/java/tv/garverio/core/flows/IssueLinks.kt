/*
 * Builds issue-form URLs: tvSupport and bugReport choose the template, field values and report
 * field, and link joins them as query parameters. Each value is cut to MAX_VALUE characters before
 * encoding; the report is not cut but appended only if the whole URL stays within MAX_URL, else
 * the bare form is returned with reportInLink false.
 */
package tv.garverio.core.flows

import java.net.URLEncoder

/**
 * Pre-filled GitHub issue links: opens the repo's issue forms with the report
 * pre-filled when it fits in the URL; too long → the bare form.
 */
object IssueLinks {
    data class Link(val url: String, val reportInLink: Boolean)

    const val REPO = "https://github.com/example-maintainer/cleanyourtv-app"
    const val MAX_URL = 7000
    const val MAX_VALUE = 200

    const val PROBLEM_REPORT_FIELD = "diagnostics"
    const val TV_REPORT_FIELD = "report"

    fun tvSupport(input: TvReportInput, report: String? = TvReport.compact(input)): Link = link(
        template = "tv_support.yml",
        params = listOf(
            "title" to "TV support: ${TvReport.tvName(input.snapshot)}",
            "model" to TvReport.tvName(input.snapshot),
            "android" to TvReport.androidLine(input.snapshot),
            "platform" to TvReport.platformOf(input.snapshot),
        ),
        reportField = TV_REPORT_FIELD,
        report = report,
    )

    /**
     * Without input, listOfNotNull drops the tv field and the title falls back to a generic one.
     */
    fun bugReport(about: AppAbout, input: TvReportInput?, report: String? = null): Link = link(
        template = "bug_report.yml",
        params = listOfNotNull(
            "title" to (input?.let { "Problem: ${TvReport.tvName(it.snapshot)}" } ?: "Problem report"),
            "version" to about.appLine,
            "phone" to about.phoneLine,
            input?.let {
                "tv" to "${TvReport.tvName(it.snapshot)}, ${TvReport.androidLine(it.snapshot)} " +
                    "(${TvReport.platformOf(it.snapshot)})"
            },
        ),
        reportField = PROBLEM_REPORT_FIELD,
        report = report,
    )

    private fun link(template: String, params: List<Pair<String, String>>, reportField: String, report: String?): Link {
        val head = (listOf("template" to template) + params)
            .joinToString("&") { (k, v) -> "$k=${enc(v.take(MAX_VALUE))}" }
        val base = "$REPO/issues/new?$head"
        // A null or blank report skips the length check and gives the bare form.
        if (report.isNullOrBlank()) return Link(base, reportInLink = false)
        val full = "$base&$reportField=${enc(report.trimEnd())}"
        // Example: a 150-character base, "&report=" and a 6,900-character encoded report total
        // 7,058, over 7000, so the report is dropped whole.
        return if (full.length <= MAX_URL) Link(full, reportInLink = true)
        else Link(base, reportInLink = false)
    }

    // URLEncoder is form encoding: spaces become '+'. Convert them to %20.
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}

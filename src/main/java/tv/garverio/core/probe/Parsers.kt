package tv.garverio.core.probe

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageName

/** Longest stdout line the probe accepts. A line past the cap is an error under [capped],
 *  never a truncated record that looks complete.
 */
const val LINE_CAP = 8192

/** Apply [LINE_CAP] to a framed output body, carrying each 1-based line number into the error.
 */
fun capped(stage: ProbeStage, lines: Sequence<String>): Sequence<String> =
    lines.mapIndexed { i, line ->
        if (line.length > LINE_CAP) {
            throw ProbeException(stage, "line ${i + 1} is ${line.length} chars, over the $LINE_CAP cap")
        }
        // The cap is checked before a trailing '\r' is removed, so that '\r' counts toward the
        // 8192 limit.
        line.removeSuffix("\r")
    }

/** Drop over-cap lines instead of erroring, for listings where one bad record must not sink the
 *  whole output. Anything load-bearing goes through [capped].
 */
fun skipLong(lines: Sequence<String>): Sequence<String> =
    lines.filter { it.length <= LINE_CAP }.map { it.removeSuffix("\r") }

/** Parse `flat` (`package/class`) as a [Component], or null when there is no package before a
 *  '/' or the package or class is rejected.
 */
fun component(flat: String): Component? {
    val i = flat.indexOf('/')
    if (i <= 0) return null // no '/', or '/' first: a component always leads with its package
    // If the package name or class is rejected, the exception becomes null. For example,
    // "com.x/.Main" gives package "com.x" and class ".Main".
    return runCatching { Component(PackageName(flat.substring(0, i)), flat.substring(i + 1)) }.getOrNull()
}

/** [s] as a validated package name, or null if it is not one. */
fun packageName(s: String): String? = runCatching { PackageName(s) }.getOrNull()?.value

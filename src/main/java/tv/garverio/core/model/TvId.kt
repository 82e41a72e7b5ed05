package tv.garverio.core.model

/** Identity of one TV; the value must match [TV_ID_RE]. */
@JvmInline
value class TvId(val value: String) {
    /**
     * Construction throws IllegalArgumentException when the value does not match.
     */
    init { require(TV_ID_RE.matches(value)) }
}

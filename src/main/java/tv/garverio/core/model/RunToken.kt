package tv.garverio.core.model

/** Run token validated against [RUN_TOKEN_RE]. */
@JvmInline value class RunToken(val value: String) {
    /**
     * A mismatch throws IllegalArgumentException, so every RunToken holds a matching value.
     */
    init { require(RUN_TOKEN_RE.matches(value)) }
}

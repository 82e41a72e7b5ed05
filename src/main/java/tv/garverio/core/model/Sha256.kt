package tv.garverio.core.model

/** Hex digest validated against [SHA256_RE]. */
@JvmInline value class Sha256(val value: String) {
    /**
     * A mismatch throws IllegalArgumentException, so every Sha256 holds a matching value.
     */
    init { require(SHA256_RE.matches(value)) }
}

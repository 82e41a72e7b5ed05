package tv.garverio.core.trust

/**
 * Why an index was rejected.
 */
enum class IndexFailure {
    BAD_SIGNATURE,
    UNKNOWN_KEY,
    REVOKED_KEY,
    BAD_KEYS_FILE,
    EXPIRED,
    ROLLBACK,
    MALFORMED,
}

package tv.garverio.core.flows

/**
 * Deterministic scrub for captured CLI text: redacts IPs, MACs, device
 * serials, SSIDs, TV ids, long blobs and, optionally, six-digit codes.
 */
object Scrub {
    private const val OCTET = "(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)"

    // IPv4/IPv6, explicitly bounded so they do not match inside longer
    // dotted names or version strings:
    private val IPV4 =
        Regex(
            "(?<![A-Za-z0-9.])$OCTET(?:\\.$OCTET){3}(?![A-Za-z0-9]|\\.[A-Za-z0-9])",
        )

    private val IPV6 = Regex("\\b(?:[0-9A-Fa-f]{1,4}:){3,7}[0-9A-Fa-f]{1,4}\\b")
    private val MAC = Regex("\\b(?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\\b")

    // A TV id is 16 lowercase hex digits.
    private val TV_ID = Regex("\\b[0-9a-f]{16}\\b")
    /**
     * Any run of 40 or more token-like characters, such as base64 or keys.
     */
    private val BLOB = Regex("[A-Za-z0-9+_=-]{40,}")
    private val SERIAL =
        Regex("(?i)(serial(?:no)?|ro\\.serialno|ro\\.boot\\.serialno)([\"'\\]\\s:=\\[]+)([A-Za-z0-9]{4,})")
    private val SSID = Regex("(?i)(ssid|wifi[ _-]?name)([\"'\\s:=]+)([^,;\\s\"']+)")

    // Bare runs of exactly six digits, not part of a longer word or dotted
    // number, are treated as possible pairing codes.
    private val CODE = Regex("(?<![\\w.])\\d{6}(?![\\w.])")

    /**
     * Order matters. MAC runs before IPv6 because six colon pairs also fit the IPv6 pattern.
     * Six-digit codes are replaced last, after every other match is already a bracketed
     * placeholder. With codes false, six-digit runs are kept.
     */
    fun text(
        s: String,
        codes: Boolean = true,
    ): String =
        s
            .replace(MAC, "[mac]")
            .replace(IPV6, "[address]")
            .replace(IPV4, "[address]")
            .replace(SERIAL) { it.groupValues[1] + it.groupValues[2] + "[serial]" }
            .replace(SSID) { it.groupValues[1] + it.groupValues[2] + "[wifi]" }
            .replace(TV_ID, "[id]")
            .replace(BLOB, "[blob]")
            .let { if (codes) it.replace(CODE, "[code]") else it }
}

package tv.garverio.app

/**
 * Strip device-identifying values from text before anyone sees it.
 */
object Redactor {
    /**
     * Redact a free-text string. Patterns are narrow so the rest of the text passes
     * through untouched.
     */
    fun redact(text: String): String {
        // Order matters: SERIAL runs before TV_ID, so a 16-hex serial keeps its "serial" label,
        // and BLOB runs before SERIAL, so a 40+ char serial becomes [blob].
        var s = text
        // Fingerprint: 16 colon-separated hex pairs.
        s = FINGERPRINT.replace(s, "[fingerprint]")
        // Long opaque tokens: base64 / base64url blobs, 40 chars and up.
        s = BLOB.replace(s, "[blob]")
        // serial-shaped props.
        s = SERIAL.replace(s) { m -> "${m.groupValues[1]}${m.groupValues[2]}[serial]" }
        // wifi names, with optional surrounding noise from JSON-ish accessor strings.
        s = SSID.replace(s) { m -> "${m.groupValues[1]}${m.groupValues[2]}[wifi]" }
        // IPv4 addresses keep the last octet only.
        s = IPV4.replace(s) { m -> "x.x.x.${m.groupValues[4]}" }
        // TV id shape: 16 lowercase hex chars.
        s = TV_ID.replace(s, "[tv]")
        // six-digit codes.
        s = CODE.replace(s, "[code]")
        return s
    }

    private val FINGERPRINT = Regex("""\b(?:[0-9A-Fa-f]{2}:){15}[0-9A-Fa-f]{2}\b""")
    private val BLOB = Regex("""[A-Za-z0-9+/_=-]{40,}""")
    private val SERIAL = Regex("""(?i)(serial(?:no)?|ro\.serialno|ro\.boot\.serialno)(["'\]\s:=\[]+)([A-Za-z0-9]{4,})""")
    private val SSID = Regex("""(?i)(ssid|wifi[ _-]?name)(["'\s:=]+)([^,;\s"']+)""")
    private const val OCTET = """(25[0-5]|2[0-4]\d|[01]?\d?\d)"""
    // Lookarounds on both ends so longer dotted strings aren't partially redacted.
    private val IPV4 = Regex("""(?<![A-Za-z0-9.])$OCTET\.$OCTET\.$OCTET\.$OCTET(?![A-Za-z0-9]|\.[A-Za-z0-9])""")
    private val TV_ID = Regex("""\b[0-9a-f]{16}\b""")
    /**
     * Digits or dots on either side block a match, so "1234567" and "1.234567" stay intact.
     */
    private val CODE = Regex("""(?<![\d.])\d{6}(?![\d.])""")
}

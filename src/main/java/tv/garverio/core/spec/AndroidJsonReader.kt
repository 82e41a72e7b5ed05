package tv.garverio.core.spec

/** The text is not a document the launcher's JSONObject(String) reads. */
internal class AndroidJsonException(message: String) : Exception(message)

/** The text nests deeper than [AndroidJsonReader.MAX_DEPTH]. */
internal class AndroidJsonTooDeep(message: String) : Exception(message)

/**
 * Reads text the way Android's JSONTokener does, leniency included: `//`, `#` and C comments,
 * unquoted and single-quoted strings, hex (0x) and octal (leading 0) integers, `=` or `=>`
 * between name and value, `;` between entries, and an omitted array entry read as null.
 * Integers that fit an Int are [AValue.IntV], wider ones [AValue.LongV], others [AValue.Dbl].
 */
internal class AndroidJsonReader(private val text: String) {
    private var pos = 0
    private var depth = 0

    /** JSONObject(String): the first value must be an object; whatever follows it is not read. */
    fun readObjectDocument(): AValue.Obj {
        val v = nextValue()
        return v as? AValue.Obj ?: throw AndroidJsonException("a ${kind(v)} cannot be converted to JSONObject")
    }

    private fun kind(v: AValue) = when (v) {
        is AValue.Arr -> "list"
        is AValue.Str -> "string"
        is AValue.Bool -> "boolean"
        AValue.Null -> "null"
        else -> "number"
    }

    private fun syntaxError(message: String) = AndroidJsonException("$message at character $pos")

    // The next char that is not blank or inside a comment, or -1 at the end.
    private fun nextClean(): Int {
        while (pos < text.length) {
            val c = text[pos++]
            when (c) {
                '\t', ' ', '\n', '\r' -> continue
                '/' -> {
                    if (pos == text.length) return c.code
                    when (text[pos]) {
                        '*' -> {
                            val end = text.indexOf("*/", pos + 1)
                            if (end == -1) throw syntaxError("Unterminated comment")
                            pos = end + 2
                        }
                        '/' -> skipToEndOfLine()
                        else -> return c.code
                    }
                }
                '#' -> skipToEndOfLine()
                else -> return c.code
            }
        }
        return -1
    }

    private fun skipToEndOfLine() {
        while (pos < text.length) {
            val c = text[pos++]
            if (c == '\r' || c == '\n') return
        }
    }

    private fun nextValue(): AValue = when (val c = nextClean()) {
        -1 -> throw syntaxError("End of input")
        '{'.code -> nested { readObject() }
        '['.code -> nested { readArray() }
        '\''.code, '"'.code -> AValue.Str(nextString(c.toChar()))
        else -> {
            pos--
            readLiteral()
        }
    }

    private inline fun <T> nested(read: () -> T): T {
        if (++depth > MAX_DEPTH) throw AndroidJsonTooDeep("nested deeper than $MAX_DEPTH levels")
        try {
            return read()
        } finally {
            depth--
        }
    }

    // Raw control chars and line breaks are kept as they stand.
    private fun nextString(quote: Char): String {
        val b = StringBuilder()
        var start = pos
        while (pos < text.length) {
            val c = text[pos++]
            if (c == quote) return b.append(text, start, pos - 1).toString()
            if (c == '\\') {
                b.append(text, start, pos - 1)
                if (pos == text.length) throw syntaxError("Unterminated escape sequence")
                b.append(readEscape())
                start = pos
            }
        }
        throw syntaxError("Unterminated string")
    }

    private fun readEscape(): Char = when (val c = text[pos++]) {
        'u' -> {
            if (pos + 4 > text.length) throw syntaxError("Unterminated escape sequence")
            val hex = text.substring(pos, pos + 4)
            pos += 4
            try {
                Integer.parseInt(hex, 16).toChar()
            } catch (e: NumberFormatException) {
                throw syntaxError("Invalid escape sequence: $hex")
            }
        }
        't' -> '\t'
        'b' -> '\b'
        'n' -> '\n'
        'r' -> '\r'
        'f' -> '\u000C'
        // \' \" \\ \/ and any other escaped char stand for that char.
        else -> c
    }

    private fun readLiteral(): AValue {
        val start = pos
        while (pos < text.length && text[pos] !in LITERAL_END) pos++
        val literal = text.substring(start, pos)
        if (literal.isEmpty()) throw syntaxError("Expected literal value")
        if (literal.equals("null", true)) return AValue.Null
        if (literal.equals("true", true)) return AValue.Bool(true)
        if (literal.equals("false", true)) return AValue.Bool(false)
        if ('.' !in literal) {
            var number = literal
            var base = 10
            if (number.startsWith("0x") || number.startsWith("0X")) {
                number = number.substring(2)
                base = 16
            } else if (number.startsWith("0") && number.length > 1) {
                number = number.substring(1)
                base = 8
            }
            try {
                val l = java.lang.Long.parseLong(number, base)
                return if (l in Int.MIN_VALUE..Int.MAX_VALUE) AValue.IntV(l.toInt()) else AValue.LongV(l)
            } catch (e: NumberFormatException) {
                // Past a Long, an exponent or a word: tried as a double next.
            }
        }
        try {
            return AValue.Dbl(java.lang.Double.parseDouble(literal))
        } catch (e: NumberFormatException) {
            // Not a number: an unquoted string.
        }
        return AValue.Str(literal)
    }

    private fun readObject(): AValue.Obj {
        val map = LinkedHashMap<String, AValue>()
        val first = nextClean()
        if (first == '}'.code) return AValue.Obj(map)
        if (first != -1) pos--
        while (true) {
            val name = nextValue() as? AValue.Str ?: throw syntaxError("Names must be strings")
            val separator = nextClean()
            if (separator != ':'.code && separator != '='.code) throw syntaxError("Expected ':' after ${name.v}")
            if (pos < text.length && text[pos] == '>') pos++
            val value = nextValue()
            // JSONObject.put refuses NaN and the infinities; a JSONArray keeps them.
            if (value is AValue.Dbl && !value.v.isFinite()) throw AndroidJsonException("Forbidden numeric value: ${value.v}")
            map[name.v] = value
            when (nextClean()) {
                '}'.code -> return AValue.Obj(map)
                ';'.code, ','.code -> continue
                else -> throw syntaxError("Unterminated object")
            }
        }
    }

    private fun readArray(): AValue.Arr {
        val items = ArrayList<AValue>()
        var trailingSeparator = false
        while (true) {
            when (nextClean()) {
                -1 -> throw syntaxError("Unterminated array")
                ']'.code -> {
                    if (trailingSeparator) items += AValue.Null
                    return AValue.Arr(items)
                }
                ','.code, ';'.code -> {
                    items += AValue.Null
                    trailingSeparator = true
                    continue
                }
                else -> pos--
            }
            items += nextValue()
            when (nextClean()) {
                ']'.code -> return AValue.Arr(items)
                ','.code, ';'.code -> trailingSeparator = true
                else -> throw syntaxError("Unterminated array")
            }
        }
    }

    companion object {
        /** Refused here before this reader's own stack runs out; a 64 KB file could nest 32768 deep. */
        const val MAX_DEPTH = 512

        // A literal stops at a line break or at one of these.
        private const val LITERAL_END = "{}[]/\\:,=;# \t\u000C\r\n"
    }
}

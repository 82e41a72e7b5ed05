/*
 * Reads trust documents into kotlinx JSON trees under strict limits. parseObject bounds the byte
 * size, decodes UTF-8, parses the text and requires a top-level object. The typed accessors then
 * pull single members out of that object or its nested objects. Each accessor throws
 * IndexFormatException instead of returning a default, so callers read fields in sequence and the
 * first bad one aborts the whole document. All string accessors end in checkText, which applies
 * length, character and pattern checks in that order.
 */
package tv.garverio.core.trust

import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Strict JSON reading for the trust documents. Every accessor throws [IndexFormatException]
 * on a missing, mistyped or out-of-bounds member. Numbers are longs only.
 */
internal object IndexJson {
    /**
     * Lenient mode is off, so unquoted keys or string values fail to parse.
     */
    private val json = Json { isLenient = false }

    /** Strings may not carry control characters or direction controls. */
    private val forbiddenChars =
        Regex("[\\u0000-\\u001F\\u007F-\\u009F\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]")

    fun parseObject(bytes: ByteArray, maxBytes: Int): JsonObject {
        // Size is checked on the raw bytes before any decoding or parsing work.
        if (bytes.size > maxBytes) {
            throw IndexFormatException("document is ${bytes.size} bytes, limit $maxBytes")
        }
        val text = try {
            // Not a strict-UTF-8 decoder: an ill-formed sequence becomes U+FFFD and then fails as
            // JSON or as content.
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            throw IndexFormatException("not UTF-8")
        }
        val el = try {
            json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw IndexFormatException("not JSON")
        }
        // A valid JSON array or scalar at the top level still fails here.
        return el as? JsonObject ?: throw IndexFormatException("top level is not an object")
    }

    fun obj(obj: JsonObject, key: String): JsonObject =
        obj[key] as? JsonObject ?: throw IndexFormatException("$key: object expected")

    fun arr(obj: JsonObject, key: String, max: Int): JsonArray {
        val a = obj[key] as? JsonArray ?: throw IndexFormatException("$key: array expected")
        if (a.size > max) throw IndexFormatException("$key: ${a.size} entries, limit $max")
        return a
    }

    fun optArr(obj: JsonObject, key: String, max: Int): JsonArray =
        if (obj[key] == null || obj[key] == JsonNull) JsonArray(emptyList()) else arr(obj, key, max)

    fun str(obj: JsonObject, key: String, max: Int, pattern: Regex? = null): String {
        val p = obj[key] as? JsonPrimitive ?: throw IndexFormatException("$key: string expected")
        // Numbers, booleans and JSON null are primitives too, so without this check 42 would be
        // read as the string "42".
        if (!p.isString) throw IndexFormatException("$key: string expected")
        return checkText(key, p.content, max, pattern)
    }

    fun optStr(obj: JsonObject, key: String, max: Int, pattern: Regex? = null): String? {
        val el = obj[key] ?: return null
        if (el == JsonNull) return null
        return str(obj, key, max, pattern)
    }

    /** Booleans, strings and doubles are not integers here. */
    fun long(obj: JsonObject, key: String, range: LongRange): Long {
        val p = obj[key] as? JsonPrimitive ?: throw IndexFormatException("$key: number expected")
        // A quoted "5" would still parse through longOrNull, so strings are refused first.
        if (p.isString) throw IndexFormatException("$key: number expected")
        // Fractions such as 1.5 and exponent forms give null here and are rejected.
        val v = p.longOrNull ?: throw IndexFormatException("$key: integer expected")
        // The range is inclusive: with 1..Long.MAX_VALUE, a value of 0 fails.
        if (v !in range) throw IndexFormatException("$key: $v out of range")
        return v
    }

    /** ISO-8601 instant, returned as epoch millis. */
    fun instantMs(obj: JsonObject, key: String): Long {
        val s = str(obj, key, 40)
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (e: DateTimeParseException) {
            throw IndexFormatException("$key: not an ISO-8601 instant")
        } catch (e: ArithmeticException) {
            throw IndexFormatException("$key: out of range")
        }
    }

    fun asObject(element: JsonElement, what: String): JsonObject =
        element as? JsonObject ?: throw IndexFormatException("$what: object expected")

    fun checkText(key: String, value: String, max: Int, pattern: Regex? = null): String {
        // Length in UTF-16 code units.
        if (value.length > max) throw IndexFormatException("$key: longer than $max characters")
        if (forbiddenChars.containsMatchIn(value)) {
            throw IndexFormatException("$key: contains control or direction characters")
        }
        // matches needs the whole string to fit the pattern, not just a substring.
        if (pattern != null && !pattern.matches(value)) {
            throw IndexFormatException("$key: does not match ${pattern.pattern}")
        }
        return value
    }
}

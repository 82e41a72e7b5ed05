package tv.garverio.core.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A value as the launcher's org.json hands it back: JSONObject, JSONArray, String, Boolean,
 * Integer, Long, Double or JSONObject.NULL (an omitted array entry reads as [Null] too).
 */
internal sealed interface AValue {
    /** Keys in document order; a repeated name keeps its first place and takes the last value. */
    data class Obj(val map: Map<String, AValue>) : AValue

    data class Arr(val items: List<AValue>) : AValue

    data class Str(val v: String) : AValue

    data class Bool(val v: Boolean) : AValue

    data class IntV(val v: Int) : AValue

    data class LongV(val v: Long) : AValue

    data class Dbl(val v: Double) : AValue

    object Null : AValue
}

/** Java's String.trim: strips every char up to U+0020 from both ends, and nothing else. */
internal fun String.javaTrim(): String = trim { it <= ' ' }

/**
 * The value as carried in a document's `unknown` map. A non-finite Double stays a non-finite
 * primitive, which encode refuses.
 */
internal fun AValue.toJsonElement(): JsonElement = when (this) {
    is AValue.Obj -> JsonObject(map.mapValues { it.value.toJsonElement() })
    is AValue.Arr -> JsonArray(items.map { it.toJsonElement() })
    is AValue.Str -> JsonPrimitive(v)
    is AValue.Bool -> JsonPrimitive(v)
    is AValue.IntV -> JsonPrimitive(v)
    is AValue.LongV -> JsonPrimitive(v)
    is AValue.Dbl -> JsonPrimitive(v)
    AValue.Null -> JsonNull
}

/**
 * JSONObject.optString(name, fallback): an absent value gives [fallback], any other its text, so
 * JSONObject.NULL reads as "null" and 3 as "3". An object or list holding a NaN has no text and
 * gives [fallback].
 */
internal fun AValue?.androidOptString(fallback: String): String = when (this) {
    null -> fallback
    is AValue.Str -> v
    AValue.Null -> "null"
    is AValue.Dbl -> v.toString()
    else -> runCatching { StringBuilder().also { write(it) }.toString() }.getOrDefault(fallback)
}

/**
 * JSONObject.optInt(name, fallback): numbers are cut to an Int as Java casts do, a string is read
 * as a double first ("7.9" gives 7), and anything else gives [fallback].
 */
internal fun AValue?.androidOptInt(fallback: Int): Int = when (this) {
    is AValue.IntV -> v
    is AValue.LongV -> v.toInt()
    is AValue.Dbl -> v.toInt()
    is AValue.Str -> try {
        java.lang.Double.parseDouble(v).toInt()
    } catch (e: NumberFormatException) {
        fallback
    }
    else -> fallback
}

// org.json's compact toString; it refuses a non-finite number.
private fun AValue.write(out: StringBuilder) {
    when (this) {
        is AValue.Obj -> {
            out.append('{')
            map.entries.forEachIndexed { i, (k, v) ->
                if (i > 0) out.append(',')
                writeString(k, out)
                out.append(':')
                v.write(out)
            }
            out.append('}')
        }
        is AValue.Arr -> {
            out.append('[')
            items.forEachIndexed { i, v ->
                if (i > 0) out.append(',')
                v.write(out)
            }
            out.append(']')
        }
        is AValue.Str -> writeString(v, out)
        is AValue.Bool -> out.append(v)
        is AValue.IntV -> out.append(v)
        is AValue.LongV -> out.append(v)
        is AValue.Dbl -> {
            require(v.isFinite()) { "Forbidden numeric value: $v" }
            // A whole double is written as a long, and -0.0 as "-0".
            out.append(
                when {
                    v == 0.0 && 1.0 / v < 0 -> "-0"
                    v == v.toLong().toDouble() -> v.toLong().toString()
                    else -> v.toString()
                },
            )
        }
        AValue.Null -> out.append("null")
    }
}

private fun writeString(s: String, out: StringBuilder) {
    out.append('"')
    for (c in s) {
        when (c) {
            '"', '\\', '/' -> out.append('\\').append(c)
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\u000C' -> out.append("\\f")
            '\u2028', '\u2029' -> out.append("\\u").append(c.code.toString(16))
            else -> if (c < ' ') out.append("\\u").append(c.code.toString(16).padStart(4, '0')) else out.append(c)
        }
    }
    out.append('"')
}

/*
 * Turns journal records into checksummed single-line text and back. encode writes the shared plan
 * id, a `t` tag and the fields of each record kind; line serializes that compactly and appends a
 * CRC32 of the body; parseLine splits off the checksum, rejects any mismatch and passes the body
 * to decode, which dispatches on `t`. encode and decode must use the same keys per kind, or
 * written lines stop reading back.
 */
package tv.garverio.core.engine

import java.util.zip.CRC32
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId

// JSONL + CRC32: one record per line, `<json> <crc32hex8>`. A torn write leaves a bad CRC and
// the line is dropped. Records are built from kotlinx-serialization's JsonObject directly, with
// a discriminator field (`t`).
object JournalJson {
    /**
     * Compact output keeps each record on one line.
     */
    private val json = Json { prettyPrint = false }

    /**
     * Every record carries "plan"; the "t" value chosen here is the tag decode switches on.
     */
    fun encode(r: JournalRecord): JsonObject = buildJsonObject {
        put("plan", r.planId.value)
        when (r) {
            is JournalRecord.PlanStart -> {
                put("t", "plan")
                put("tv", r.tvId.value)
                put("base", r.base.value)
                put("steps", r.steps)
                put("hash", r.hash.value)
                put("app", r.app)
                put("at", r.atMs)
            }
            is JournalRecord.Begin -> {
                put("t", "begin")
                put("i", r.i)
                put("op", OpJson.encode(r.op))
                put("lines", OpJson.strings(r.lines))
                // Written only when a prior value exists; decode reads it back as optional.
                r.prior?.let { put("prior", OpJson.encodePrior(it)) }
                put("at", r.atMs)
            }
            is JournalRecord.Done -> {
                put("t", "done")
                put("i", r.i)
                put("exit", r.exit)
                put("verified", r.verified)
                put("ms", r.ms)
                // Omitted (not written as "resumed":false) for an ordinary step.
                if (r.resumed) put("resumed", true)
            }
            is JournalRecord.Failed -> {
                put("t", "failed")
                put("i", r.i)
                // Left out when there is no exit code, so decode reads it back as null.
                r.exit?.let { put("exit", it) }
                put("error", r.error)
                put("stderr", r.stderrHead)
            }
            is JournalRecord.Section -> {
                put("t", "section")
                put("name", r.name)
                put("token", r.token.value)
                put("state", r.state.name)
                put("deadlineWall", r.deadlineWallMs)
            }
            is JournalRecord.Rollback -> {
                put("t", "rollback")
                put("from", r.from)
            }
            is JournalRecord.Paused -> {
                put("t", "paused")
                put("at", r.at)
                put("reason", r.reason.name)
            }
            is JournalRecord.End -> {
                put("t", "end")
                put("status", r.status.name)
            }
        }
    }

    /**
     * Throws on an unknown `t`, a missing required key or a bad enum name; parseLine turns any of
     * these into a dropped line.
     */
    fun decode(o: JsonObject): JournalRecord {
        val planId = PlanId(OpJson.str(o, "plan"))
        // Shorthand for the long timestamp and duration fields.
        fun num(key: String) = OpJson.long(o, key)
        return when (val t = OpJson.str(o, "t")) {
            "plan" -> JournalRecord.PlanStart(
                planId,
                TvId(OpJson.str(o, "tv")),
                Sha256(OpJson.str(o, "base")),
                OpJson.int(o, "steps"),
                Sha256(OpJson.str(o, "hash")),
                OpJson.str(o, "app"),
                num("at"))
            "begin" -> JournalRecord.Begin(
                planId = planId,
                i = OpJson.int(o, "i"),
                op = OpJson.decode(OpJson.obj(o, "op")),
                lines = OpJson.arr(o, "lines").map { it.jsonPrimitive.content },
                prior = OpJson.optObj(o, "prior")?.let { OpJson.decodePrior(it) },
                atMs = num("at"))
            "done" -> JournalRecord.Done(
                planId, OpJson.int(o, "i"), OpJson.int(o, "exit"),
                OpJson.str(o, "verified").toBooleanStrict(), num("ms"),
                resumed = OpJson.optStr(o, "resumed")?.toBooleanStrict() ?: false)
            "failed" -> JournalRecord.Failed(
                planId, OpJson.int(o, "i"), OpJson.optLong(o, "exit")?.toInt(),
                OpJson.str(o, "error"), OpJson.str(o, "stderr"))
            "section" -> JournalRecord.Section(
                planId, OpJson.str(o, "name"), RunToken(OpJson.str(o, "token")),
                SectionState.valueOf(OpJson.str(o, "state")), num("deadlineWall"))
            "rollback" -> JournalRecord.Rollback(planId, OpJson.int(o, "from"))
            "paused" -> JournalRecord.Paused(planId, OpJson.int(o, "at"), PauseReason.valueOf(OpJson.str(o, "reason")))
            "end" -> JournalRecord.End(planId, RunStatus.valueOf(OpJson.str(o, "status")))
            else -> throw IllegalArgumentException("unknown journal record type $t")
        }
    }

    /**
     * Throws IllegalArgumentException if the body has a newline, since a line holds exactly one
     * record.
     */
    fun line(r: JournalRecord): String {
        val body = json.encodeToString(JsonObject.serializer(), encode(r))
        require('\n' !in body) { "journal json contains a newline" }
        return "$body ${crc(body)}"
    }

    /**
     * Splits at the last space, because the CRC suffix has none while the JSON body may. It
     * returns null when there is no space or the line starts with one (sep <= 0).
     */
    fun parseLine(line: String): JournalRecord? {
        val sep = line.lastIndexOf(' ')
        if (sep <= 0) return null
        val body = line.substring(0, sep)
        val suffix = line.substring(sep + 1)
        // The suffix must be exactly eight characters and match the recomputed lowercase CRC; a
        // cast or decode failure also yields null.
        return if (suffix.length == 8 && crc(body) == suffix)
            runCatching { decode(json.parseToJsonElement(body) as JsonObject) }.getOrNull()
        else null
    }

    /**
     * Hashes the UTF-8 bytes and pads to eight lowercase hex digits, e.g. a value of 0x1a2b gives
     * "00001a2b".
     */
    fun crc(text: String): String {
        val crc = CRC32().apply { update(text.encodeToByteArray()) }
        return "%08x".format(crc.value)
    }
}

/*
 * Converts a Plan to and from compact JSON bytes through kotlinx.serialization's JsonObject tree,
 * handing ops, blobs, paths and typed field lookups to OpJson. encode builds the tree with toJson
 * and serializes it; decode parses the bytes and rebuilds the Plan with fromJson, which checks the
 * schema number and the step order. Each private writer has a reader with the same keys, so a
 * field added to one side must be added to the other. The object holds no mutable state; the
 * shared Json instance is only configuration.
 */
package tv.garverio.core.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.FailurePolicy
import tv.garverio.core.ops.Privilege
import tv.garverio.core.ops.Rendered
import tv.garverio.core.ops.Transfer
import tv.garverio.core.planner.GroupSummary
import tv.garverio.core.planner.GuardedSection
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.planner.PlanSummary
import tv.garverio.core.planner.RowSummary
import tv.garverio.core.planner.Step

object PlanJson {

    /**
     * Written into every plan; fromJson rejects any other value, so data written under a different
     * layout never reaches the field readers.
     */
    const val SCHEMA = 1

    /**
     * Compact output with no whitespace; the same tree always encodes to the same bytes.
     */
    private val json = Json { prettyPrint = false }

    fun encode(plan: Plan): ByteArray {
        val obj = toJson(plan)
        return json.encodeToString(JsonObject.serializer(), obj).encodeToByteArray()
    }

    fun decode(bytes: ByteArray): Plan {
        // Bytes are read as UTF-8, and jsonObject throws IllegalArgumentException if the top-level
        // value is not an object.
        val root = json.parseToJsonElement(bytes.decodeToString()).jsonObject
        return fromJson(root)
    }

    // --- toJson ---

    fun toJson(plan: Plan): JsonObject = buildJsonObject {
        put("schema", SCHEMA)
        put("id", plan.id.value)
        put("tvId", plan.tvId.value)
        put("kind", plan.kind.name)
        put("base", plan.baseSnapshot.value)
        put("steps", JsonArray(plan.steps.map { step(it) }))
        put("sections", JsonArray(plan.sections.map { section(it) }))
        put("summary", summary(plan.summary))
        // The stored hash is copied as is; neither encode nor decode recomputes or checks it
        // against the content.
        put("hash", plan.hash.value)
        put("createdAtMs", JsonPrimitive(plan.createdAtMs))
        put("appVersion", plan.appVersion)
    }

    private fun step(s: Step): JsonObject = buildJsonObject {
        // Written so fromJson can check that each step's array position matches its own index.
        put("i", s.index)
        put("op", OpJson.encode(s.op))
        put("rendered", rendered(s.rendered))
        // Optional fields are left out when null rather than written as JSON null; the reader uses
        // optObj/optStr, so a missing key comes back as null.
        s.prior?.let { put("prior", OpJson.encodePrior(it)) }
        s.group?.let { put("group", it) }
        put("narration", s.narration)
        put("onFailure", s.onFailure.name)
    }

    private fun rendered(r: Rendered): JsonObject = buildJsonObject {
        // Only the text of each ShellLine is stored; the reader wraps each string in a new
        // ShellLine.
        put("lines", OpJson.strings(r.lines.map { it.text }))
        r.transfer?.let { put("transfer", transfer(it)) }
        put("privilege", r.privilege.name)
        // The receipt is stored under the key "verify", and the reader casts the decoded op to
        // Op.Read. A non-Read op under this key therefore fails decoding with a
        // ClassCastException.
        r.receipt?.let { put("verify", OpJson.encode(it)) }
        put("timeoutMs", JsonPrimitive(r.timeoutMs))
        put("stdoutCap", JsonPrimitive(r.stdoutCap))
    }

    private fun transfer(t: Transfer): JsonObject = buildJsonObject {
        // "t" tags the subtype, and its values ("push", "pull", "stream") must match the cases in
        // the reader's transfer.
        when (t) {
            is Transfer.Push -> {
                put("t", "push")
                put("src", OpJson.blob(t.src))
                put("dest", OpJson.path(t.dest))
                put("mode", JsonPrimitive(t.mode))
            }
            is Transfer.Pull -> {
                put("t", "pull")
                put("src", OpJson.path(t.src))
                put("maxBytes", JsonPrimitive(t.maxBytes))
            }
            is Transfer.StreamInstall -> {
                put("t", "stream")
                put("src", OpJson.blob(t.src))
                put("size", JsonPrimitive(t.size))
            }
        }
    }

    private fun section(s: GuardedSection): JsonObject = buildJsonObject {
        put("name", s.name)
        put("from", s.from)
        put("to", s.to)
        put("token", s.token.value)
        put("confirmWindowMs", JsonPrimitive(s.confirmWindowMs))
        put("expectedHome", s.expectedHome.flat)
        // Sorting gives a fixed array order whatever the set's iteration order. The reader
        // rebuilds a Set, so the order carries no meaning.
        put("rollbackIfFocus", OpJson.strings(s.rollbackIfFocus.map { it.value }.sorted()))
        put("rollback", JsonArray(s.rollback.map { OpJson.encode(it) }))
    }

    private fun summary(s: PlanSummary): JsonObject = buildJsonObject {
        // Groups and their rows are nested inline, and their order is kept on both write and read.
        put("groups", JsonArray(s.groups.map { g ->
            buildJsonObject {
                put("id", g.id)
                put("title", g.title)
                put("off", g.off)
                put("total", g.total)
                put("rows", JsonArray(g.rows.map { r ->
                    buildJsonObject {
                        put("pkg", r.pkg.value)
                        put("friendlyName", r.friendlyName)
                        put("description", r.description)
                        put("off", r.off)
                        put("protected", r.protected)
                        // Only protected rows are expected to carry a reason, so the key is left
                        // out when it is null.
                        r.whyProtected?.let { put("whyProtected", it) }
                    }
                }))
            }
        }))
        put("keepNames", OpJson.strings(s.keepNames))
        put("dock", OpJson.strings(s.dock))
        put("homeScreenPossible", s.homeScreenPossible)
        put("replacesLauncher", s.replacesLauncher)
    }

    // --- fromJson ---

    fun fromJson(o: JsonObject): Plan {
        val schema = OpJson.int(o, "schema")
        // The error message reads the raw value with optStr so that it shows what was actually
        // stored.
        require(schema == SCHEMA) { "plan schema ${OpJson.optStr(o, "schema")} is not ${SCHEMA}" }
        // Each step must carry the index of its position, so indexes 0,1,3 are rejected at
        // position 2 with "step index 3 at position 2".
        val steps = OpJson.arr(o, "steps").mapIndexed { i, e ->
            val step = step(e.jsonObject)
            require(step.index == i) { "step index ${step.index} at position ${i}" }
            step
        }
        // Enum fields go through valueOf, which throws IllegalArgumentException for any name not
        // in the enum.
        return Plan(
            id = PlanId(OpJson.str(o, "id")),
            tvId = TvId(OpJson.str(o, "tvId")),
            kind = PlanKind.valueOf(OpJson.str(o, "kind")),
            baseSnapshot = Sha256(OpJson.str(o, "base")),
            steps = steps,
            sections = OpJson.arr(o, "sections").map { section(it.jsonObject) },
            summary = summary(OpJson.obj(o, "summary")),
            hash = Sha256(OpJson.str(o, "hash")),
            createdAtMs = OpJson.long(o, "createdAtMs"),
            appVersion = OpJson.str(o, "appVersion"),
        )
    }

    private fun step(o: JsonObject): Step {
        // The op is decoded first because the Rendered JSON does not store its own op. The step's
        // op is passed into rendered so that both hold the same instance.
        val op = OpJson.decode(OpJson.obj(o, "op"))
        return Step(
            index = OpJson.int(o, "i"),
            op = op,
            rendered = rendered(op, OpJson.obj(o, "rendered")),
            prior = OpJson.optObj(o, "prior")?.let(OpJson::decodePrior),
            group = OpJson.optStr(o, "group"),
            narration = OpJson.str(o, "narration"),
            onFailure = FailurePolicy.valueOf(OpJson.str(o, "onFailure")),
        )
    }

    /**
     * The op parameter supplies the Rendered.op field, which the writer does not serialize.
     */
    private fun rendered(op: Op, o: JsonObject): Rendered = Rendered(
        op = op,
        lines = OpJson.arr(o, "lines").map { ShellLine(it.jsonPrimitive.content) },
        transfer = OpJson.optObj(o, "transfer")?.let { transfer(it) },
        privilege = Privilege.valueOf(OpJson.str(o, "privilege")),
        receipt = OpJson.optObj(o, "verify")?.let { OpJson.decode(it) as Op.Read },
        timeoutMs = OpJson.long(o, "timeoutMs"),
        stdoutCap = OpJson.int(o, "stdoutCap"),
    )

    /**
     * Any tag other than the three the writer produces throws IllegalArgumentException naming the
     * tag.
     */
    private fun transfer(o: JsonObject): Transfer = when (val t = OpJson.str(o, "t")) {
        "push" -> Transfer.Push(
            src = OpJson.blob(OpJson.obj(o, "src")),
            dest = OpJson.path(OpJson.obj(o, "dest")),
            mode = OpJson.int(o, "mode"),
        )
        "pull" -> Transfer.Pull(
            src = OpJson.path(OpJson.obj(o, "src")),
            maxBytes = OpJson.long(o, "maxBytes"),
        )
        "stream" -> Transfer.StreamInstall(
            src = OpJson.blob(OpJson.obj(o, "src")),
            size = OpJson.long(o, "size"),
        )
        else -> throw IllegalArgumentException("unknown transfer $t")
    }

    /**
     * from and to are read as plain ints and are not checked here against the number of steps.
     */
    private fun section(o: JsonObject): GuardedSection = GuardedSection(
        name = OpJson.str(o, "name"),
        from = OpJson.int(o, "from"),
        to = OpJson.int(o, "to"),
        token = RunToken(OpJson.str(o, "token")),
        confirmWindowMs = OpJson.long(o, "confirmWindowMs"),
        expectedHome = OpJson.component(OpJson.str(o, "expectedHome")),
        rollbackIfFocus = OpJson.arr(o, "rollbackIfFocus").map { PackageName(it.jsonPrimitive.content) }.toSet(),
        rollback = OpJson.arr(o, "rollback").map { OpJson.decode(it.jsonObject) },
    )

    /**
     * keepNames and dock keep their list order, unlike rollbackIfFocus, which is read back into a
     * set.
     */
    private fun summary(o: JsonObject): PlanSummary = PlanSummary(
        groups = OpJson.arr(o, "groups").map { e ->
            val g = e.jsonObject
            GroupSummary(
                id = OpJson.str(g, "id"),
                title = OpJson.str(g, "title"),
                off = OpJson.int(g, "off"),
                total = OpJson.int(g, "total"),
                rows = OpJson.arr(g, "rows").map { r ->
                    val row = r.jsonObject
                    RowSummary(
                        pkg = PackageName(OpJson.str(row, "pkg")),
                        friendlyName = OpJson.str(row, "friendlyName"),
                        description = OpJson.str(row, "description"),
                        off = OpJson.bool(row, "off"),
                        protected = OpJson.bool(row, "protected"),
                        whyProtected = OpJson.optStr(row, "whyProtected"),
                    )
                },
            )
        },
        keepNames = OpJson.arr(o, "keepNames").map { it.jsonPrimitive.content },
        dock = OpJson.arr(o, "dock").map { it.jsonPrimitive.content },
        homeScreenPossible = OpJson.bool(o, "homeScreenPossible"),
        replacesLauncher = OpJson.bool(o, "replacesLauncher"),
    )
}

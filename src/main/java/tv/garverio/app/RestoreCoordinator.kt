/*
 * Restores a TV's recorded changes so that the work can resume after an interruption, and keeps
 * its progress in a per-TV JSON state file. `events` collects candidate rows from run journals and
 * library records, and `RestoreTimeline` chooses and orders them. `restore` then writes a queue
 * with state "pending" and advances "position" after each item. Cleaning runs are undone through
 * `restoreCleaning`, which records its generated undo plan under "activePlan" and "generatedPlans"
 * before running it. `restore` claims LibraryGuard's busy flag and `recoveringTv` under its mutex,
 * and releases them on both success and failure.
 */
package tv.garverio.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import tv.garverio.core.engine.ChangeRecords
import tv.garverio.core.engine.FileJournal
import tv.garverio.core.engine.JournalRecord
import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.RunStatus
import tv.garverio.core.flows.GateKeeper
import tv.garverio.core.flows.RunOutcome
import tv.garverio.core.model.Op
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.core.ops.UndoOrder
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.session.TvSession

internal class RestoreCoordinator(private val context: Context) {
    /**
     * The graph is looked up on every access. The cast throws if the application context is not a
     * CytApplication.
     */
    private val graph get() = (context.applicationContext as CytApplication).graph

    private fun text(source: String): String = RestoreCopy.text(context, source)

    /**
     * Returns the stored state, or a new object with an empty "completed" map. A file whose "tvId"
     * names another TV fails the check. A state that was never stamped has no "tvId", so it falls
     * back to the requested id and passes. Malformed file content throws from the JSONObject
     * constructor.
     */
    private fun read(tvId: TvId): JSONObject =
        file(context, tvId).let { stored ->
            if (stored.exists()) JSONObject(stored.readText())
            else JSONObject().put("completed", JSONObject())
        }.also { check(it.optString("tvId", tvId.value) == tvId.value) { context.getString(R.string.cyt_lib_backup_failed) } }

    private fun save(tvId: TvId, value: JSONObject) {
        val target = file(context, tvId)
        // Write to a temporary file first, then rename so a crash never leaves a half-written state.
        File(target.path + ".tmp").also { temp ->
            FileOutputStream(temp).use { stream ->
                stream.write(value.toString().toByteArray())
                // Flushes the bytes to disk before the rename, so the renamed file never points at
                // content that exists only in cache.
                stream.fd.sync()
            }
            // renameTo reports failure by returning false. The check turns that into an exception
            // and leaves the previous target file in place.
            check(temp.renameTo(target))
        }
        FileJournal.syncDir(target.parentFile!!)
    }

    /**
     * Returns the live "completed" map, attaching a new one when it is missing, so keys put into
     * it are saved with the state.
     */
    private fun done(value: JSONObject): JSONObject =
        value.optJSONObject("completed") ?: JSONObject().also { value.put("completed", it) }

    /**
     * The key holds the record's position as well as its identity. For example, operationId "abc"
     * at index 2 gives "library:2:abc". If a record moves, its key changes, and `restore` checks
     * for that before undoing.
     */
    private fun libraryKey(index: Int, record: JSONObject): String {
        // Records without an operation id are identified by a hash of their stable fields.
        val stable = record.optString("operationId").ifBlank {
            // Only fields that are present are copied. The fixed list order keeps the top-level
            // field order of the hashed text the same for identical records.
            val identity = JSONObject()
            listOf("id", "kind", "priorHome", "homePackage", "apps", "files", "screensaver")
                .forEach { if (record.has(it)) identity.put(it, record.get(it)) }
            // The 32-byte digest becomes 64 lowercase hex characters.
            MessageDigest.getInstance("SHA-256")
                .digest(identity.toString().toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
        return "library:$index:$stable"
    }

    /**
     * Turns an op into a target string that `events` compares across runs. App and PackageEnabled
     * ops share the "package:" form, so they count as the same target. A secure setting named
     * screensaver_enabled gives "setting:SECURE:screensaver_enabled", which matches the strings
     * built for library records.
     */
    private fun target(op: Op): String? = when (val value = UndoOrder.target(op)) {
        is UndoOrder.Target.App -> "package:${value.pkg.value}"
        is UndoOrder.Target.PackageEnabled -> "package:${value.pkg.value}"
        is UndoOrder.Target.Setting -> "setting:${value.key.ns.name}:${value.key.key}"
        is UndoOrder.Target.File -> "file:${value.path.absolute}"
        UndoOrder.Target.Home -> "home"
        // Ops with no undo target yield null and are ignored everywhere in this class.
        null -> null
    }

    private fun relevant(op: Op): Boolean = UndoOrder.target(op) != null

    /**
     * Builds the candidate rows in two passes over the runs, then adds library records. The first
     * pass finds, for each target, when a full undo last restored it. The second pass keeps only
     * cleaning changes made after that point.
     */
    private suspend fun events(session: TvSession, value: JSONObject): List<RestoreEvent> {
        val completed = done(value)
        val ledgerRuns = graph.ledger.runs(session.tvId)
        // distinct keeps the first occurrence, so ledger runs come before open journal runs. A
        // run's position in this list is the run order used to break time ties.
        val planIds = (ledgerRuns.map { it.planId } + graph.journal.openRuns(session.tvId)).distinct()
        val journals = planIds.associateWith { graph.journal.read(it) }
        val plans = planIds.associateWith { graph.plans.load(session.tvId, it) }
        // Undo plans that `restoreCleaning` generated are listed here so they do not act as
        // restore boundaries.
        val generated = value.optJSONObject("generatedPlans") ?: JSONObject()
        // Latest time (and run order) at which an older full undo already restored each target.
        val latest = linkedMapOf<String, Pair<Long, Int>>()
        planIds.forEachIndexed { index, planId ->
            val kind = plans[planId]?.kind ?: ledgerRuns.firstOrNull { it.planId == planId }?.kind
            // Only full-undo runs set boundaries, and only when this coordinator did not generate
            // them.
            if (kind == PlanKind.UNDO_EVERYTHING && !generated.optBoolean(planId.value)) {
                ChangeRecords.fromJournal(journals.getValue(planId)).forEach { change ->
                    target(change.op)?.let { restoredTarget ->
                        val previous = latest[restoredTarget]
                        // A later time wins, and at an equal time the later run wins. For example,
                        // changes at 100 ms in runs 1 and 3 leave (100, 3).
                        if (previous == null ||
                            change.atMs > previous.first ||
                            (change.atMs == previous.first && index > previous.second)
                        ) latest[restoredTarget] = change.atMs to index
                    }
                }
            }
        }
        val result = mutableListOf<RestoreEvent>()
        planIds.forEachIndexed { index, planId ->
            val key = "clean:${planId.value}"
            // Runs already replayed by an earlier restore are skipped.
            if (completed.optBoolean(key)) return@forEachIndexed
            val records = journals.getValue(planId)
            val plan = plans[planId]
            // Every PlanStart record must belong to this TV, otherwise the whole listing fails.
            records.filterIsInstance<JournalRecord.PlanStart>().forEach {
                check(it.tvId == session.tvId) { context.getString(R.string.cyt_lib_backup_failed) }
            }
            // A run whose kind is known neither from its plan nor from the ledger is left out.
            val kind = plan?.kind ?: ledgerRuns.firstOrNull { it.planId == planId }?.kind ?: return@forEachIndexed
            // These kinds produce no restorable row.
            if (kind == PlanKind.UNDO_EVERYTHING ||
                kind == PlanKind.WRITE_RESTORE_POINT ||
                kind == PlanKind.BEFORE_FACTORY_RESET ||
                kind == PlanKind.DEBUG_OFF ||
                kind == PlanKind.REBOOT
            ) return@forEachIndexed
            // A change survives only if it is newer than its target's boundary. With a boundary of
            // (500, 2), a change at 500 ms in run 4 is kept, while one at 500 ms in run 1 or at
            // 400 ms is dropped.
            val changes = ChangeRecords.fromJournal(records).filter { change ->
                val restoredTarget = target(change.op)
                val boundary = restoredTarget?.let { latest[it] }
                relevant(change.op) && (
                    boundary == null ||
                        change.atMs > boundary.first ||
                        (change.atMs == boundary.first && index > boundary.second)
                    )
            }
            // A run without an End record counts as unfinished, and its row is marked pending.
            val incomplete = records.none { it is JournalRecord.End }
            // A finished run with nothing left to restore is dropped, but an unfinished run is
            // kept even with no changes.
            if (changes.isEmpty() && !incomplete) return@forEachIndexed
            // The row time is the newest kept change, else the PlanStart time. When neither
            // exists, no row is added.
            result += RestoreEvent(
                key,
                "clean",
                index,
                changes.maxOfOrNull { it.atMs } ?: records.filterIsInstance<JournalRecord.PlanStart>().firstOrNull()?.atMs
                    ?: return@forEachIndexed,
                changes.mapNotNull { target(it.op) }.toSet(),
                incomplete,
            )
        }
        val records = LibraryOps(context).records(session)
        repeat(records.length()) { index ->
            val item = records.getJSONObject(index)
            val stableKey = libraryKey(index, item)
            // Records already restored, or completed by an earlier restore, are skipped.
            if (item.optString("state") == "restored" || completed.optBoolean(stableKey)) return@repeat
            val targets = mutableSetOf<String>()
            // getJSONArray throws if a record lacks "apps".
            val list = item.getJSONArray("apps")
            if (item.optString("kind") == "default-home") targets += "home"
            repeat(list.length()) { appIndex ->
                val app = list.getJSONObject(appIndex)
                val packageName = app.getString("package")
                targets += "package:$packageName"
                // A newly installed app from either of the two listed home packages also counts as
                // touching the home target.
                if (app.optBoolean("new") && packageName in setOf(
                        "ai.cleanyourtv.studio.home",
                        "ai.cleanyourtv.home",
                    )
                ) targets += "home"
            }
            // A screensaver record touches the two secure settings that hold the screensaver
            // state.
            if (item.has("screensaver")) {
                listOf("screensaver_components", "screensaver_enabled")
                    .forEach { targets += "setting:SECURE:$it" }
            }
            // Any state other than "applied" marks the row pending.
            val pending = item.optString("state") != "applied"
            // A missing or non-positive time becomes null, which `summary` reports as undated
            // rows.
            val timestamp = item.optLong("atMs").takeIf { it > 0L }
            result += RestoreEvent(stableKey, "library", index, timestamp, targets, pending)
        }
        return result
    }

    /**
     * Reads only. It never saves the state. It tries both modes and keeps any failure as the
     * explanation text.
     */
    suspend fun summary(session: TvSession): RestoreSummary {
        val value = read(session.tvId)
        val rows = events(session, value)
        val restoredPending = value.optString("state") == "pending"
        val last = runCatching { RestoreTimeline.select(rows, RestoreMode.LAST) }
        val baseline = runCatching { RestoreTimeline.select(rows, RestoreMode.BASELINE) }
        // The baseline failure message is preferred, then the last-mode failure. The general
        // notice is used only when both selections succeed.
        val reason = baseline.exceptionOrNull()?.message ?: last.exceptionOrNull()?.message
            ?: "Only captured changes can be restored. Existing apps are preserved; app updates cannot be downgraded. Missing historical state cannot be recreated."
        return RestoreSummary(
            rows.size,
            rows.any { it.atMs == null },
            restoredPending,
            last.isSuccess,
            baseline.isSuccess,
            text(reason),
        )
    }

    suspend fun restore(
        session: TvSession,
        mode: RestoreMode,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ) {
        check(session.tvId == session.identity.tvId) { context.getString(R.string.cyt_lib_backup_failed) }
        // When a default-home step for this same TV is pending, the busy flag is not claimed
        // again. Otherwise the flag must have been clear, or the busy check fails.
        LibraryGuard.mutex.withLock {
            check(LibraryGuard.defaultHomePending?.tvId == session.tvId.value ||
                !LibraryGuard.busy.getAndSet(true)) { context.getString(R.string.cyt_lib_busy) }
            LibraryGuard.defaultHomePending = null
            LibraryGuard.recoveringTv = session.tvId.value
        }
        try {
            val value = read(session.tvId)
            // A state that is already "pending" resumes its stored queue without selecting again.
            if (value.optString("state") != "pending") {
                // Any TV whose run is not idle or finished blocks the restore. The one exception
                // is this TV paused, because `restoreCleaning` can roll that run back.
                val activeTv = graph.tvs.tvs.value.any { candidate ->
                    val current = graph.engine.runState(candidate.id).value
                    current !is RunState.Idle && current !is RunState.Finished &&
                        (candidate.id != session.tvId || current !is RunState.Paused)
                }
                check(!activeTv) { context.getString(R.string.cyt_lib_busy) }
                val selected = RestoreTimeline.select(events(session, value), mode)
                check(selected.isNotEmpty()) { text("No recorded changes are available to restore.") }
                val pendingClean = selected.any { it.pending && it.channel == "clean" }
                // When a pending cleaning run is selected, the first selected row must also be
                // pending, so an unfinished run is handled before older changes.
                check(!pendingClean || selected.first().pending) {
                    text("Finish or undo the current TV operation before restoring older changes.")
                }
                value.put("tvId", session.tvId.value)
                    .put("state", "pending")
                    .put("mode", mode.name)
                    .put("position", 0)
                value.put("queue", JSONArray().also { array ->
                    selected.forEach {
                        array.put(JSONObject().put("key", it.key).put("channel", it.channel).put("index", it.index))
                    }
                })
                // The queue is saved before any work starts, so a crash resumes from position 0
                // with the same queue.
                save(session.tvId, value)
            }
            val queue = value.getJSONArray("queue")
            while (value.getInt("position") < queue.length()) {
                val position = value.getInt("position")
                onProgress(position, queue.length())
                val item = queue.getJSONObject(position)
                if (item.getString("channel") == "library") {
                    val index = item.getInt("index")
                    val records = LibraryOps(context).records(session)
                    // The record at the stored index must still produce the stored key, otherwise
                    // the restore stops without undoing anything.
                    check(index in 0 until records.length() &&
                        libraryKey(index, records.getJSONObject(index)) == item.getString("key")
                    ) { context.getString(R.string.cyt_lib_backup_failed) }
                    LibraryOps(context).undo(session, index, true)
                } else {
                    restoreCleaning(session, PlanId(item.getString("key").removePrefix("clean:")), value)
                }
                // The completion mark, the cleared active plan and the advanced position go out in
                // one save. A crash before that save repeats the item, and `restoreCleaning` then
                // reuses "activePlan".
                done(value).put(item.getString("key"), true)
                value.remove("activePlan")
                value.put("position", position + 1)
                save(session.tvId, value)
            }
            value.put("state", "finished")
            save(session.tvId, value)
            onProgress(queue.length(), queue.length())
            // The snapshot refresh is best effort, and its failure is ignored.
            runCatching { graph.runner.freshSnapshot(session) }
        } catch (error: Throwable) {
            // The guard is released before rethrowing. The state file stays "pending", so
            // `pending` reports the interrupted restore.
            LibraryGuard.recoveryPlans.clear()
            LibraryGuard.recoveringTv = null
            LibraryGuard.busy.set(false)
            throw error
        }
        LibraryGuard.recoveryPlans.clear()
        LibraryGuard.recoveringTv = null
        LibraryGuard.busy.set(false)
    }

    /**
     * Undoes one cleaning run. It first rolls back an unfinished source run, then continues an
     * earlier generated plan or plans and runs a new full undo of the run's recorded changes.
     */
    private suspend fun restoreCleaning(session: TvSession, sourceId: PlanId, value: JSONObject) {
        val tv = graph.tvs.tvs.value.firstOrNull { it.id == session.tvId }
            ?: error(text("Connect the TV before restoring changes."))
        var records = graph.journal.read(sourceId)
        // An unfinished source run is rolled back first so its journal holds the final changes.
        if (records.none { it is JournalRecord.End }) {
            // After resuming, the engine must report this TV as paused on the source plan,
            // otherwise the restore stops.
            graph.engine.resume(session.tvId, session)
            val current = graph.engine.runState(session.tvId).value as? RunState.Paused
                ?: error(text("Reconnect the TV and resume this restore."))
            check(current.plan.id == sourceId) { text("Finish or undo the current TV operation before restoring older changes.") }
            val pass = if (GateKeeper.needsPass(current.plan)) graph.gate.pass(tv.id, tv.nickname)
                ?: error(text("Restore was not confirmed. Your progress is saved.")) else null
            graph.engine.undoRun(tv.id, pass)
            // Waits up to 5 s for the engine to start rolling the source plan back.
            withTimeoutOrNull(5_000) {
                graph.engine.runState(tv.id).first { it !is RunState.Paused }
            } ?: error(text("Reconnect the TV and resume this restore."))
            // The rollback must finish with status ROLLED_BACK. The journal is then read again for
            // its final changes.
            val outcome = graph.runner.follow(tv, current.plan, true)
            check(outcome is RunOutcome.Finished && outcome.state.status == RunStatus.ROLLED_BACK) {
                text("Reconnect the TV and resume this restore.")
            }
            records = graph.journal.read(sourceId)
        }
        val inverse = ChangeRecords.fromJournal(records).filter { relevant(it.op) }
        // A run with no undoable changes is treated as restored.
        if (inverse.isEmpty()) return
        val activeId = value.optString("activePlan").takeIf { it.isNotBlank() }
        val activePlan = activeId?.let { graph.plans.load(tv.id, PlanId(it)) }
        if (activePlan != null) {
            val activeRecords = graph.journal.read(activePlan.id)
            val end = activeRecords.filterIsInstance<JournalRecord.End>().lastOrNull()
            // A generated plan that already completed means this item needs no more work.
            if (end?.status == RunStatus.COMPLETED) return
            // A started restore plan that never ended is continued instead of planned again.
            if (activeRecords.isNotEmpty() && end == null) {
                graph.engine.resume(tv.id, session)
                val paused = graph.engine.runState(tv.id).value as? RunState.Paused
                    ?: error(text("Reconnect the TV and resume this restore."))
                check(paused.plan.id == activePlan.id)
                val pass = if (GateKeeper.needsPass(activePlan)) graph.gate.pass(tv.id, tv.nickname)
                    ?: error(text("Restore was not confirmed. Your progress is saved.")) else null
                graph.engine.continueRun(tv.id, pass)
                withTimeoutOrNull(5_000) {
                    graph.engine.runState(tv.id).first { it !is RunState.Paused }
                } ?: error(text("Reconnect the TV and resume this restore."))
                val outcome = graph.runner.follow(tv, activePlan, true)
                check(outcome is RunOutcome.Finished && outcome.state.status == RunStatus.COMPLETED) {
                    text("Some steps could not be restored. Your progress is saved; reconnect and resume.")
                }
                return
            }
        }
        // A new snapshot is taken so the undo plan reflects the TV's current state.
        val snapshot = graph.runner.freshSnapshot(session)
        val plan = (graph.runner.plan(tv, PlanRequest.UndoEverything(inverse, true), snapshot)
            as? PlanResult.Ok)?.plan ?: error(
            text("The recorded restore could not be safely planned. Your progress is saved."),
        )
        // An empty plan means nothing differs, and the item counts as done.
        if (plan.steps.isEmpty()) return
        // The plan is stored before its id is recorded, so a resume can load it through
        // "activePlan".
        graph.plans.save(plan)
        value.put("activePlan", plan.id.value)
        save(tv.id, value)
        // The plan is marked as generated so later `events` calls do not treat it as a boundary.
        value.optJSONObject("generatedPlans")?.put(plan.id.value, true)
            ?: value.put("generatedPlans", JSONObject().put(plan.id.value, true))
        save(tv.id, value)
        // The plan id is registered with LibraryGuard while it runs. `restore` clears this list
        // when it ends.
        LibraryGuard.recoveryPlans += plan.id.value
        val outcome = graph.runner.run(tv, plan, session, null, { graph.sessionEnd.touched(tv.id) }, {})
        check(outcome is RunOutcome.Finished && outcome.state.status == RunStatus.COMPLETED) {
            text("Some steps could not be restored. Your progress is saved; reconnect and resume.")
        }
    }

    companion object {
        /**
         * The TV id is hashed, so the file name holds only hex characters. noBackupFilesDir keeps
         * the file out of Android's automatic backup.
         */
        private fun file(context: Context, tvId: TvId): File {
            val safe = MessageDigest.getInstance("SHA-256")
                .digest(tvId.value.toByteArray())
                .joinToString("") { "%02x".format(it) }
            return File(context.noBackupFilesDir, "studio-restore-$safe.json")
        }

        fun pending(context: Context, tvId: TvId): Boolean {
            val stored = file(context, tvId)
            if (!stored.exists()) return false
            // An unreadable state file is treated as an interrupted restore.
            return runCatching { JSONObject(stored.readText()).optString("state") == "pending" }.getOrDefault(true)
        }
    }
}

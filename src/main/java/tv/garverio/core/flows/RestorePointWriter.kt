/*
 * Renders the TV's ledger changes into JSON and text restore files, stores both as blobs, then
 * plans a WriteRestorePoint run against a fresh snapshot and runs it, reducing every outcome to a
 * boolean.
 */
package tv.garverio.core.flows

import java.util.concurrent.CancellationException
import tv.garverio.core.backup.TvRestoreFiles
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Tv
import tv.garverio.core.planner.PlanRequest
import tv.garverio.core.planner.PlanResult
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.BlobStore

class RestorePointWriter(
    private val files: TvRestoreFiles,
    private val blobs: BlobStore,
    private val ledger: RunLedger,
    private val runner: PlanRunner,
) {
    /** Writes the restore point for [tv]; true iff its WriteRestorePoint run finished.
     *  Any failure other than cancellation yields false. */
    suspend fun write(tv: Tv, session: TvSession, profile: Profile?): Boolean = try {
        val changes = ledger.changes(tv.id)
        // Both blobs must be stored before planning, since the plan request carries their refs.
        val jsonRef = blobs.putBytes(files.restorePointJson(tv, changes))
        val txtRef = blobs.putBytes(files.restoreTxt(tv, changes, profile))
        // A planner result other than Ok returns false without running anything.
        val plan = (runner.snapshotFor(tv, session).let { snap ->
            runner.plan(tv, PlanRequest.WriteRestorePoint(jsonRef, txtRef), snap)
        } as? PlanResult.Ok)?.plan ?: return false
        runner.run(tv, plan, session) is RunOutcome.Finished
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller instead of reading as false.
        throw e
    } catch (_: Throwable) {
        false
    }
}

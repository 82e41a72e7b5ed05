package tv.garverio.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.garverio.core.engine.Engine
import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.StartRefusal
import tv.garverio.core.engine.StartResult
import tv.garverio.core.flows.FreePrivacyPolicy
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.PlanKind
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.GatePass

/**
 * The commercial gate around another [Engine]. Before a plan starts it checks:
 *
 *  · the account entitlement (full subscription, or the privacy capability for
 *    plans the free privacy policy allows);
 *  · the TV's inventory, which may refuse the plan with a message shown to the user.
 *
 * Every other call is passed straight to the delegate.
 */
class SubscriptionEngine(
    private val context: Context,
    private val delegate: Engine,
) : Engine {

    // Plans that run without an entitlement or inventory check.
    private val free = setOf(
        PlanKind.PUT_BACK,
        PlanKind.UNDO_EVERYTHING,
        PlanKind.USE_STOCK_HOME,
        PlanKind.BEFORE_FACTORY_RESET,
        PlanKind.DEBUG_OFF,
        PlanKind.WRITE_RESTORE_POINT,
        PlanKind.REBOOT,
        PlanKind.REMOVE_MODULE,
    )

    /**
     * This decides whether the privacy capability is accepted and which screen opens on refusal.
     */
    private fun privacyOnly(plan: Plan): Boolean =
        FreePrivacyPolicy.allows(plan.kind, plan.steps.map { it.op }, plan.sections.isNotEmpty())

    override suspend fun start(plan: Plan, session: TvSession, confirmed: Sha256, pass: GatePass?): StartResult =
        LibraryGuard.mutex.withLock {
            // One operation on the TV at a time: while a run is busy or a
            // restore is pending, only recovery plans may start.
            if ((LibraryGuard.busy.get() || RestoreCoordinator.pending(context, session.tvId)) &&
                plan.id.value !in LibraryGuard.recoveryPlans
            ) {
                // Recovery plans are matched by plan id, not by kind.
                return@withLock StartResult.Refused(StartRefusal.RUN_OPEN)
            }

            // 1. Ask the account for the entitlement. Free plans skip the check;
            // an unreachable server counts as not entitled.
            val allowed = free.contains(plan.kind) || withContext(Dispatchers.IO) {
                // Any failure, including an unreachable server or a malformed reply, becomes
                // false. The mutex stays held during this request, so other starts wait for it.
                runCatching {
                    val e = CloudAccount(context).request("/api/entitlement")
                    // An active subscription alone is enough. The privacy capability counts only
                    // for privacy-only plans, and a missing "capabilities" object counts as false.
                    e.optBoolean("active") ||
                        (privacyOnly(plan) &&
                            e.optJSONObject("capabilities")?.optBoolean("privacy") == true)
                }.getOrDefault(false)
            }
            if (!allowed) {
                withContext(Dispatchers.Main) {
                    // NEW_TASK is needed because the context is not necessarily an Activity.
                    context.startActivity(
                        Intent(
                            context,
                            if (privacyOnly(plan)) CloudAccountActivity::class.java else UpgradeActivity::class.java,
                        )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                return@withLock StartResult.Refused(StartRefusal.GATE_REQUIRED)
            }
            // 2. Non-free plans are checked against the TV's inventory; a refusal
            // is shown to the user as a toast.
            val blocked = if (free.contains(plan.kind)) null
                          else inventoryDisableGuard(context, plan, session)
            if (blocked != null) {
                withContext(Dispatchers.Main) { Toast.makeText(context, blocked, Toast.LENGTH_LONG).show() }
                // Every inventory refusal reaches the caller as HASH_MISMATCH.
                return@withLock StartResult.Refused(StartRefusal.HASH_MISMATCH)
            }
            // The delegate starts while the mutex is still held, so the busy and pending check
            // above and the start happen together for every start through this gate.
            delegate.start(plan, session, confirmed, pass)
        }

    /**
     * These calls bypass the mutex and both checks.
     */
    override suspend fun resume(tvId: TvId, session: TvSession) = delegate.resume(tvId, session)
    override suspend fun stop(tvId: TvId) = delegate.stop(tvId)
    override suspend fun abandon(tvId: TvId) = delegate.abandon(tvId)
    override suspend fun confirmHome(tvId: TvId) = delegate.confirmHome(tvId)
    override suspend fun rejectHome(tvId: TvId) = delegate.rejectHome(tvId)
    override suspend fun undoRun(tvId: TvId, pass: GatePass?) = delegate.undoRun(tvId, pass)
    override suspend fun continueRun(tvId: TvId, pass: GatePass?) = delegate.continueRun(tvId, pass)
    override fun runState(tvId: TvId): StateFlow<RunState> =
        delegate.runState(tvId)
}

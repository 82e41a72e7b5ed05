package tv.garverio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.Level
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.TrustRecord
import tv.garverio.core.model.Tv
import tv.garverio.core.session.OpenResult
import tv.garverio.core.session.TvSession
import tv.garverio.stubs.tv.StandInTv
import tv.garverio.stubs.tv.TvData

/** The stand-in TV as shipped (our home screen app on it) on 127.0.0.1:5555, the port the app dials. */
fun standInTv(): StandInTv = StandInTv(TvData.load(), 5555).start()

/** The app's session to the stand-in and the TV record the setup would keep, as after connecting. */
class Connected(val tv: Tv, val session: TvSession, val snapshot: Snapshot) {
    companion object {
        fun open(graph: AppGraph): Connected = runBlocking(Dispatchers.IO) {
            val session = (graph.sessions.open(Endpoint.PlainTcp("127.0.0.1"), null) {} as OpenResult.Ok).session
            val snap = graph.prober.snapshot(session, SnapshotReason.BASELINE)
            graph.snapshots.save(snap)
            val tv = Tv(session.tvId, "Living room", null, snap.facts, listOf(Endpoint.PlainTcp("127.0.0.1")), null,
                TrustRecord(graph.signer.fingerprint, null, 0L, null), null, Level.SIMPLE, null, null, 0L, DebugState.ON)
            graph.tvs.upsert(tv)
            Connected(tv, session, snap)
        }
    }
}

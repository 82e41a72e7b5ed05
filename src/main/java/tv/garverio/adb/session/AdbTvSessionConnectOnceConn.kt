package tv.garverio.adb.session

import tv.garverio.core.model.ConnectionState

internal suspend fun AdbTvSession.connectOnceConn(fp: String) {
    // State is set before the link is notified, so both see the same fingerprint.
    setState(ConnectionState.AwaitingAllow(clock.nowMs(), fp))
    link.onAwaitingAllow(fp)
}

package tv.garverio.adb.session

private suspend fun AdbTvSession.watchReconnect() {
    // Only forwards; any retry or scheduling lives in reconnectInBackground.
    reconnectInBackground()
}

package tv.garverio.core.flows

import tv.garverio.core.store.DocumentStore

/** App settings persistence in their own file; an absent setting means "yes": haptics on,
 *  large text following the system. */
class AppPrefs(private val store: DocumentStore) {
    private val path = "settings.txt"

    suspend fun load(): AppPrefsValue =
        store.read(path) { bytes ->
            val map = bytes.decodeToString().lines()
                .filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            AppPrefsValue(
                haptics = map["haptics"] != "false",
                largeTextFollowsSystem = map["largeText"] != "false",
            )
        } ?: AppPrefsValue()

    suspend fun save(v: AppPrefsValue) {
        store.write(
            path,
            "haptics=${v.haptics}\nlargeText=${v.largeTextFollowsSystem}\n".encodeToByteArray(),
        )
    }
}

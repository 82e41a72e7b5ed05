package tv.garverio.core.flows

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.garverio.core.store.DocumentStore

/** App settings persistence in their own file; an absent setting means "yes": haptics on,
 *  large text following the system. */
class AppPrefs(private val store: DocumentStore) {
    private val path = "settings.txt"
    private val latest = MutableStateFlow(AppPrefsValue())

    /** The settings as last loaded or saved, for the screens that follow them. */
    val current: StateFlow<AppPrefsValue> = latest

    suspend fun load(): AppPrefsValue =
        (store.read(path) { bytes ->
            val map = bytes.decodeToString().lines()
                .filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            AppPrefsValue(
                haptics = map["haptics"] != "false",
                largeTextFollowsSystem = map["largeText"] != "false",
            )
        } ?: AppPrefsValue()).also { latest.value = it }

    suspend fun save(v: AppPrefsValue) {
        store.write(
            path,
            "haptics=${v.haptics}\nlargeText=${v.largeTextFollowsSystem}\n".encodeToByteArray(),
        )
        latest.value = v
    }
}

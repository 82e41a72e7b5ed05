/*
 * Hosts the app's main Compose screen and ties activity lifecycle events to shared objects from
 * the application graph. The base context is wrapped with the app language, and below API 33 the
 * activity is recreated on resume if that language changed. The credential gate is attached on
 * create and resume, detached on destroy, and receives the keyguard result. The content waits
 * until the TVs are loaded and a start destination is resolved, then shows a header, shortcut
 * buttons, announcements and the app root. onStart and onStop set the shared foreground flag.
 */
package tv.garverio.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.resolveStart
import tv.garverio.ui.design.component.LocalHaptics
import tv.garverio.ui.design.theme.CytTheme

class MainActivity : ComponentActivity() {

    /**
     * A getter, so the graph is looked up on every access; it needs the application to be a
     * CytApplication.
     */
    private val graph get() = (application as CytApplication).graph

    override fun attachBaseContext(base: Context) {
        // Wrapping here, before any resource is read, makes strings and configuration resolve in
        // the app language instead of the system one.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onResume() {
        super.onResume()
        // The credential gate always follows the activity currently in the foreground.
        graph.credentialGate.attach(this)
        // Below API 33 the app locale lives in this activity's configuration; recreate when it changed.
        if (Build.VERSION.SDK_INT < 33 && AppLanguage.tag(AppLanguage.wrap(this)) != AppLanguage.tag(this)) recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate so the transparent bars, with light icons from the dark
        // style, apply from the first frame.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // A null state means a fresh start, so rotation or the language recreate in onResume does
        // not open the guide again; it stays open on every fresh start until the guide's completed
        // flag is stored.
        if (savedInstanceState == null && !getSharedPreferences("cleanyourtv_ai_guide", MODE_PRIVATE).getBoolean("completed", false)) {
            startActivity(Intent(this, ConnectionGuideActivity::class.java))
        }
        // Attached here too, so the gate has an activity before the first onResume.
        graph.credentialGate.attach(this)
        setContent {
            // The app settings, read at the start and followed as the settings screen saves them.
            val prefs by graph.appPrefs.current.collectAsState()
            // Runs once per composition; until it finishes, prefs is whatever current initially
            // holds.
            LaunchedEffect(Unit) { graph.appPrefs.load() }
            // Captured before the provider below overrides it; Density(system.density) keeps the
            // pixel density and leaves fontScale at its default of 1.
            val system = LocalDensity.current
            // Large text off keeps the text at the default size (font scale 1) whatever the system's.
            CompositionLocalProvider(
                LocalDensity provides if (prefs.largeTextFollowsSystem) system else Density(system.density),
                LocalHaptics provides prefs.haptics,
            ) { CytTheme(darkTheme = true) {
                // Kept across recompositions but not across activity recreation, so the start is
                // resolved again after recreate.
                var start by remember { mutableStateOf<Dest?>(null) }
                // Load the TVs once, then resolve the start destination from them and the journal.
                LaunchedEffect(Unit) {
                    graph.tvs.load()
                    // The TV list is read only after load returns, so resolveStart sees the loaded
                    // TVs together with the journal.
                    start = startKey(resolveStart(graph.tvs.tvs.value, graph.seams.journal))
                }
                // While start is null, only the background is drawn, so nothing appears until the
                // destination is known.
                val s = start ?: return@CytTheme Box(Modifier.fillMaxSize().background(CytTheme.colors.bg))
                Column {
                    Row(
                        Modifier.statusBarsPadding().padding(horizontal = 20.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painterResource(R.drawable.ai_icon),
                            null,
                            Modifier.size(28.dp),
                        )
                        // Weight 1 takes the leftover width and pushes the account button to the
                        // end of the row.
                        Text("GarveRioTV.AI", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        NativeAccountButton { startActivity(Intent(this@MainActivity, CloudAccountActivity::class.java)) }
                    }
                    // Each button has weight 1f, so the three share the row width equally.
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilledTonalButton(onClick = { startActivity(Intent(this@MainActivity, ConnectionGuideActivity::class.java)) }, modifier = Modifier.weight(1f)) { Text("Verbindung") }
                        FilledTonalButton(onClick = { startActivity(Intent(this@MainActivity, LibraryActivity::class.java)) }, modifier = Modifier.weight(1f)) { Text("Videos") }
                        Button(onClick = { startActivity(Intent(this@MainActivity, SupportChatActivity::class.java)) }, modifier = Modifier.weight(1f)) { Text("Support") }
                    }
                    ClientAnnouncements()
                    Box(Modifier.weight(1f)) {
                        // Exiting the root finishes this activity.
                        AppRoot(graph, s, onExit = { finish() })
                    }
                }
            } }
        }
    }

    override fun onStart() { super.onStart(); graph.foreground.set(true) }
    /**
     * The flag is cleared before super.onStop, the reverse order of onStart.
     */
    override fun onStop() { graph.foreground.set(false); super.onStop() }

    override fun onDestroy() {
        // Clears the gate's activity so it no longer refers to this one after destruction.
        graph.credentialGate.attach(null)
        super.onDestroy()
    }

    @Deprecated("Activity result API is used everywhere else; the keyguard intent needs this on API 28")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 4207 reaches the gate; RESULT_OK becomes true, and a cancel or any
        // other code becomes false.
        if (requestCode == 4207) {
            graph.credentialGate.onConfirmCredentialResult(resultCode == RESULT_OK)
        }
    }
}

package tv.garverio.core.ops

import tv.garverio.core.model.Component
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Quirk
import tv.garverio.core.model.Snapshot

object Denylist {
  /** The Android framework package. */
  const val FRAMEWORK = "android"

  const val REASON_PROFILE = "this TV's profile says never switch it off"
  const val REASON_KEYBOARD = "it is the TV's keyboard"
  const val REASON_SCREENSAVER = "it is the TV's screensaver"
  const val REASON_PERSISTENT = "the TV keeps it running at all times"
  const val REASON_SETUP_WIZARD = "the first-run setup wizard holds on to the Home button on this TV"
  const val REASON_TV_INPUT = "it provides a TV input (HDMI, tuner or CEC)"

  /**
   * Packages that are never disabled, each with the reason shown to the user.
   * This is the static slice of the denylist: it needs no live state to decide.
   */
  val exact: Map<String, String> = linkedMapOf(
    "" to "system updates stay enabled",
    "com.mitv.upgrader" to "system updates stay enabled",
    "" to "Xiaomi voice app launching may depend on it",
    FRAMEWORK to "it is the Android framework itself",
    "com.android.systemui" to "it draws the TV's status bar, dialogs and system UI",
    "com.android.settings" to "it is the TV's Settings app",
    "com.android.tv.settings" to "it is the TV's Settings app",
    "com.android.packageinstaller" to "it installs and removes apps",
    "com.google.android.packageinstaller" to "it installs and removes apps",
    "com.android.permissioncontroller" to "it manages app permissions",
    "com.google.android.permissioncontroller" to "it manages app permissions",
    "com.android.providers.settings" to "it stores the TV's settings",
    "com.android.providers.tv" to "it stores the TV's channels and inputs",
    "com.android.providers.media" to "it manages the TV's storage",
    "com.android.providers.media.module" to "it manages the TV's storage",
    "com.google.android.providers.media.module" to "it manages the TV's storage",
    "com.android.shell" to "it is the shell this app talks to",
    "com.android.adbd" to "it is the debugging service this app talks to",
    "com.android.keychain" to "it keeps the TV's certificates",
    "com.android.se" to "it is a secure element service",
    "com.android.location.fused" to "it is a core location service",
    "com.android.bluetooth" to "it pairs and talks to the remote",
    "com.google.android.tv.btservices" to "it pairs and talks to the remote",
    "com.droidlogic.ble" to "it pairs and talks to the remote",
    "com.droidlogic" to "it is a core service of this TV's chipset",
    "com.droidlogic.tvinput" to "it provides the TV's inputs",
    "com.droidlogic.tv.settings" to "it is the TV's Settings app",
    "com.droidlogic.overlay" to "it is a core service of this TV's chipset",
    "com.google.android.gms" to "it is Google Play services",
    "com.google.android.gsf" to "it is Google Play services",
    "com.android.vending" to "it is the Play Store",
  )

  /** Package-name prefixes that are never disabled. */
  val prefixes: Map<String, String> = linkedMapOf(
    "com.android.networkstack" to "it keeps the TV's network running",
    "com.android.wifi." to "it keeps the TV's Wi-Fi running",
    "com.android.providers.media." to "it manages the TV's storage",
  )

  /**
   * Setup-wizard packages that can hold on to the Home button; protected unless
   * the profile allows the wizard (see [isWizardAllowed]).
   */
  val setupWizards = setOf("com.google.android.tungsten.setupwraith")

  /**
   * The denylist REASON if [pkg] is one the TV never allows the app to
   * disable, or null if the static list does not protect it.
   */
  fun staticReason(pkg: String): String? {
    exact[pkg]?.let { return it }
    for ((prefix, reason) in prefixes) {
      if (pkg.startsWith(prefix)) return reason
    }
    return null
  }

  /**
   * The never-disabled reason for [pkg], or null. It checks [Protected] first
   * (static denylist, setup wizard, the package's own persistent and TV-input
   * flags, the profile's never-disable list), then the snapshot's keyboard and
   * screensavers.
   */
  fun reason(pkg: PackageName, state: PackageState?, profile: Profile?, snapshot: Snapshot?): String? {
    Protected.isProtected(pkg, state, profile)?.let { return it }
    snapshot ?: return null
    if (snapshot.ime?.pkg == pkg) return REASON_KEYBOARD
    if (snapshot.screensaver.any { it.pkg == pkg }) return REASON_SCREENSAVER
    return null
  }

  fun reason(pkg: PackageName, snapshot: Snapshot, profile: Profile?): String? =
    reason(pkg, snapshot.packages[pkg], profile, snapshot)

  /**
   * Whether [pkg] is the profile's setup wizard and the profile has the
   * setup-wizard Home takeover quirk.
   */
  fun isWizardAllowed(pkg: PackageName, profile: Profile?): Boolean {
    profile ?: return false
    return profile.setupWraith == pkg &&
      Quirk.HOME_TAKEOVER_SETUPWRAITH in profile.quirks
  }

  /** Whether [pkg] belongs to one of the [stockLaunchers]. */
  fun isStockLauncher(pkg: PackageName, stockLaunchers: List<Component>): Boolean =
    stockLaunchers.any { it.pkg == pkg }
}

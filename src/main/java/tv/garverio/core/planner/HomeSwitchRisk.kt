package tv.garverio.core.planner

import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Snapshot
import tv.garverio.core.ops.Denylist

/**
 * What turning the TV's own home screen off can cost on THIS TV. Turning the home screen off is
 * only safe where none of these cases applies.
 */
public object HomeSwitchRisk {

    /** The reason a TV is in one of the known cases, spoken the way the UI reads it. */
    public enum class Risk(public val reason: String) {
        /** The Wi-Fi owner is known and an allowed setup wizard is on: the wizard has to stay on. */
        WIZARD_WIFI(
            "this TV's setup wizard saved its Wi-Fi, so the wizard has to stay on, and with it on " +
                "the home screen switch can crash the TV",
        ),

        /** An allowed setup wizard is on but the Wi-Fi owner was not established: treated like a
         *  wizard that has to stay on. */
        WIZARD_WIFI_UNKNOWN(
            "the TV could not say who saved its Wi-Fi, so its setup wizard has to stay on, and " +
                "with it on the home screen switch can crash the TV",
        ),

        /** No profile, and an enabled setup wizard was found on the TV: it stays on while the
         *  home screen goes off. */
        WIZARD_STAYS_ON(
            "this TV's setup wizard would stay on while its own home screen goes off, and the " +
                "wizard can then take the Home button and crash the TV",
        ),

        /** Google hardware: the switch needs the setup wizard off, which breaks casting. */
        CASTING(
            "on this Google device the home screen switch needs the setup wizard off, and casting " +
                "from phones then stops working after every restart",
        ),

        /** MOKA/Kalley family: the setup wizard comes back at every restart. */
        BOOT_LOOP(
            "on this TV family the setup wizard comes back at every restart, and with the TV's " +
                "own home screen off the TV can fail to start",
        ),
    }

    /**
     * Makers are compared ignoring case against brand or manufacturer, so either field saying
     * "google" is enough.
     */
    public val GOOGLE_MAKER: String = "google"
    public val GOOGLE_DEVICES: Set<String> = setOf("sabrina", "boreal", "kirkwood")
    public val CASTING_PROFILES: Set<String> = setOf(
        "google-chromecast-gtv-4k",
        "google-tv-streamer-4k-kirkwood",
    )
    /**
     * Each pair is device to maker, and both must match, so an R10G from any other maker is
     * outside the family.
     */
    public val MOKA_FAMILY: Set<Pair<String, String>> = setOf(
        "R3_GTV" to "MOKA",
        "R10G" to "MOKA",
        "R10G" to "Kalley",
    )
    /**
     * A profile id in this set gives BOOT_LOOP even when the device facts do not match the family.
     */
    public val MOKA_PROFILES: Set<String> = setOf(
        "kalley-43g200",
        "kalley-r10g",
        "prismplus-q65-ultra-r10g",
    )

    /**
     * The risk of turning this TV's own home screen off, or null when none of the known cases
     * applies.
     */
    public fun of(
        facts: DeviceFacts,
        profile: Profile?,
        snapshot: Snapshot,
        wizardWifi: WizardWifi,
    ): Risk? = when {
        // The Wi-Fi owner is no precondition for this one; the device family alone decides.
        isMokaFamily(facts) || profile?.id in MOKA_PROFILES -> Risk.BOOT_LOOP
        // This is checked after the MOKA family, so a TV matching both gets BOOT_LOOP.
        isGoogleHardware(facts) || profile?.id in CASTING_PROFILES -> Risk.CASTING
        else -> wizardWifiRisk(profile, snapshot, wizardWifi)
    }

    public fun isMokaFamily(f: DeviceFacts): Boolean = MOKA_FAMILY.any { (device, maker) ->
        device.equals(f.device, ignoreCase = true) &&
            (maker.equals(f.brand, ignoreCase = true) || maker.equals(f.manufacturer, ignoreCase = true))
    }

    /**
     * For example, device "Sabrina" with brand "Google" matches, but a matching device name with
     * any other maker does not.
     */
    public fun isGoogleHardware(f: DeviceFacts): Boolean =
        GOOGLE_DEVICES.any { it.equals(f.device, ignoreCase = true) } &&
            (GOOGLE_MAKER.equals(f.brand, ignoreCase = true) || GOOGLE_MAKER.equals(f.manufacturer, ignoreCase = true))

    /** Enabled here means: present in the snapshot and neither disabled nor disabled by the user. */
    private fun isWizardOn(snapshot: Snapshot, p: String): Boolean {
        // A package missing from the snapshot gives null and counts as off. Any state other than
        // the two disabled ones counts as on.
        val enabled = snapshot.packages[PackageName(p)]?.enabled
        return enabled != null && enabled != EnabledState.DISABLED_USER && enabled != EnabledState.DISABLED
    }

    /**
     * The setup wizard rule. Without a profile, the first enabled setup wizard on the TV decides;
     * with one, the profile's allowed setup wizard does, unless the Wi-Fi owner is known not to be it.
     */
    private fun wizardWifiRisk(profile: Profile?, snapshot: Snapshot, wizardWifi: WizardWifi): Risk? {
        if (profile == null) {
            // Which wizard is found does not change the result, only whether any enabled one
            // exists.
            val wizard = snapshot.packages.keys.firstOrNull { it.value in Denylist.setupWizards && isWizardOn(snapshot, it.value) }?.value
                ?: return null
            // Without a profile, a NOT_OWNER or unknown Wi-Fi answer still gives WIZARD_STAYS_ON.
            return if (wizardWifi == WizardWifi.OWNER && isWizardOn(snapshot, wizard)) {
                Risk.WIZARD_WIFI
            } else {
                Risk.WIZARD_STAYS_ON
            }
        }
        // With a profile, a known other Wi-Fi owner clears the risk before the wizard is looked
        // at.
        if (wizardWifi == WizardWifi.NOT_OWNER) return null

        // A wizard the profile names but Denylist does not allow is dropped here, and the result
        // is null.
        val wizard = profile.setupWraith?.takeIf { p -> Denylist.isWizardAllowed(p, profile) }?.value
        return when {
            // An allowed wizard that is already off carries no risk, whatever the Wi-Fi answer.
            wizard != null && !isWizardOn(snapshot, wizard) -> null
            wizard != null && wizardWifi == WizardWifi.OWNER -> Risk.WIZARD_WIFI
            // Any Wi-Fi answer other than OWNER or NOT_OWNER lands here.
            wizard != null -> Risk.WIZARD_WIFI_UNKNOWN
            else -> null
        }
    }
}

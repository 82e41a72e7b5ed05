/*
 * Planner choices: kept and extra-off packages, an optional dock order and theme, and launcher,
 * takeover, signer and debugging flags; curtain defaults to true and wizard Wi-Fi to UNKNOWN.
 */
package tv.garverio.core.planner

import tv.garverio.core.model.PackageName
import tv.garverio.core.spec.Theme

data class Choices(
    val kept: Set<PackageName>,
    val extraOff: Set<PackageName>,
    val dock: List<PackageName>?,
    val theme: Theme?,
    val installLauncher: Boolean,
    val takeover: Boolean,
    val replaceLauncherSigner: Boolean,
    val keepDebuggingOn: Boolean,
    val curtain: Boolean = true,
    val wizardWifi: WizardWifi = WizardWifi.UNKNOWN,
)

package tv.garverio.core.ops

import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.Profile

object Protected {
  /**
   * Why [pkg] must never be disabled: the static denylist, a setup wizard the
   * profile doesn't allow, the package's persistent or TV-input flags, or the
   * profile's never-disable list. Null if none applies.
   */
  fun isProtected(pkg: PackageName, state: PackageState?, profile: Profile?): String? {
    Denylist.staticReason(pkg.value)?.let { return it }
    if (pkg.value in Denylist.setupWizards && !Denylist.isWizardAllowed(pkg, profile)) {
      return "the first-run setup wizard holds on to the Home button on this TV"
    }
    state?.takeIf { it.persistent }?.let {
      return "the TV keeps it running at all times"
    }
    state?.takeIf { it.tvInput }?.let {
      return "it provides a TV input (HDMI, tuner or CEC)"
    }
    profile?.takeIf { pkg in it.neverDisable }?.let {
      return "this TV's profile says never switch it off"
    }
    return null
  }
}

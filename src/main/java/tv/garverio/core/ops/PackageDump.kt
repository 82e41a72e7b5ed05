package tv.garverio.core.ops

import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.PackageName

/** Pure readers over the text of a `dumpsys package` block. */
object PackageDump {

  /** True only when the dump has a `Package [<pkg>]` block for [pkg]. */
  fun exists(pkg: PackageName, dump: String): Boolean = "Package [${pkg.value}]" in dump

  /** Whether any flags=/pkgFlags= list holds SYSTEM; false when there is none. */
  fun isSystem(dump: String): Boolean {
    for (match in FLAGS_RE.findAll(dump)) {
      if (match.groupValues[1].split(' ').any { it == "SYSTEM" }) return true
    }
    return false
  }

  /**
   * Whether the exact TV input hardware permission appears in the
   * `requested permissions:` section. Other sections don't count.
   */
  fun requestsTvInputHardware(dump: String): Boolean {
    var requested = false
    for (line in dump.lineSequence().map(String::trim)) {
      if (line == "requested permissions:") {
        requested = true
      } else if (
        line.endsWith("permissions:") ||
        USER_RE.matches(line) ||
        line.startsWith("Package [")
      ) {
        requested = false
      } else if (
        requested &&
        (
          line == TV_INPUT_HARDWARE ||
            line.startsWith("$TV_INPUT_HARDWARE:")
          )
      ) {
        return true
      }
    }
    return false
  }

  /** Whether any flags=/pkgFlags= list holds PERSISTENT. */
  fun isPersistent(dump: String): Boolean {
    for (match in FLAGS_RE.findAll(dump)) {
      if (match.groupValues[1].split(' ').any { it == "PERSISTENT" }) return true
    }
    return false
  }

  /** versionCode= as a decimal `long`; absent remains null and is never invented as zero. */
  fun versionCode(dump: String): Long? {
    val value = VERSION_CODE_RE.find(dump)?.groupValues?.get(1)
    return value?.toLongOrNull()
  }

  /**
   * The enabled= setting: 0 DEFAULT, 1 ENABLED, 2 DISABLED, 3 DISABLED_USER,
   * 4 DISABLED_UNTIL_USED.
   */
  fun enabledSetting(dump: String): Int? = ENABLED_RE.find(dump)?.groupValues?.get(1)?.toIntOrNull()

  /** Disabled-until-used (4) counts as [EnabledState.DISABLED]. */
  fun enabledState(dump: String): EnabledState? = when (enabledSetting(dump)) {
    0 -> EnabledState.DEFAULT
    1 -> EnabledState.ENABLED
    2, 4 -> EnabledState.DISABLED
    3 -> EnabledState.DISABLED_USER
    else -> null
  }

  private val VERSION_CODE_RE = Regex("""\bversionCode=([0-9]{1,19})\b""")
  private val ENABLED_RE = Regex("""\benabled=([0-9])\b""")

  /** The `[ ... ]` token list after either flags= or pkgFlags=. */
  private val FLAGS_RE = Regex("""\b(?:pkgFlags|flags)=\[([^\]]*)\]""")
  private const val TV_INPUT_HARDWARE = "android.permission.TV_INPUT_HARDWARE"
  private val USER_RE = Regex("""^User [0-9]+:.*""")
}

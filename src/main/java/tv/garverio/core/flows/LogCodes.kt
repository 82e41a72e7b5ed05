package tv.garverio.core.flows

import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.Op
import tv.garverio.core.probe.ProbeException
import tv.garverio.core.spec.ProfileResolution

/**
 * Stable, scrub-safe log codes. Every string here is a short token or a bounded, scrubbed label; error payloads never
 * reach the log.
 */
object LogCodes {

    /** A bounded lowercase slug for a timeout phase. */
    private val PHASE = Regex("^[a-z_]{1,16}$")

    /** A device install failure code is a short uppercase token — passed through; otherwise generic. */
    private val INSTALL_CODE = Regex("^[A-Z0-9_]{1,48}$")

    /** The bounded code for one ADB failure — only the token, never its payload. */
    fun of(e: AdbError): String = when (e) {
        // This when is used as a value and has no else, so it must stay exhaustive: a new AdbError
        // case will not compile until it is given a bounded code here.
        AdbError.Transport.Unreachable -> "unreachable"
        AdbError.Transport.Refused -> "refused"
        is AdbError.Transport.Timeout -> if (PHASE.matches(e.phase)) "timeout(${e.phase})" else "timeout"
        AdbError.Transport.Closed -> "lost"
        is AdbError.Transport.Protocol -> "protocol"
        AdbError.Transport.NoShellV2 -> "no_shell_v2"
        AdbError.Auth.Denied -> "auth_denied"
        AdbError.Auth.PendingTooLong -> "auth_pending"
        is AdbError.Auth.TrustChanged -> "trust_changed"
        is AdbError.Device.InstallFailed ->
            if (INSTALL_CODE.matches(e.code)) "install_failed(${e.code})" else "install_failed"
        AdbError.Device.NotEnoughSpace -> "no_space"
        AdbError.Device.InstallRefusedByFirmware -> "install_refused"
        AdbError.Device.Busy -> "busy"
        is AdbError.NonZeroExit -> "nonzero_exit(${e.exit})"
        is AdbError.Policy.ProtectedPackage -> "protected"
        is AdbError.Policy.GuardFailed -> "guard_failed"
        is AdbError.Policy.Stale -> "stale"
        is AdbError.Policy.WrongTv -> "wrong_tv"
    }

    /**
     * The bounded code for a thrown failure. A typed [AdbException] keeps its own code; a [ProbeException] names its stage
     * slug only; anything else is the generic "unexpected" so no raw message or stack trace reaches the log.
     */
    fun of(t: Throwable): String = when (t) {
        is AdbException -> of(t.error)
        // The stage — a bounded lowercase slug.
        is ProbeException -> "probe_failed(${t.stage.name.lowercase()})"
        else -> "unexpected"
    }

    /**
     * A bounded op summary — the verb and a short slug, never a raw value (a [tv.garverio.core.model.Op.SettingsPut] logs
     * only its key).
     */
    fun op(op: Op): String = when (op) {
        is Op.Disable -> "Disable ${op.pkg}"
        is Op.Enable -> "Enable ${op.pkg}"
        is Op.DefaultState -> "DefaultState ${op.pkg}"
        is Op.Install -> "Install ${op.pkg}"
        is Op.InstallStream -> "Install ${op.pkg}"
        is Op.Uninstall -> "Uninstall ${op.pkg}"
        is Op.SettingsPut -> "SettingsPut ${op.key.key}"
        is Op.SetHome -> "SetHome ${op.component.flat}"
        is Op.VerifyHome -> "VerifyHome ${op.expected.flat}"
        is Op.ArmHomeWatchdog -> "ArmHomeWatchdog ${op.stock.flat}"
        is Op.ConfirmHome -> "ConfirmHome"
        is Op.KillWatchdog -> "KillWatchdog"
        // There is no else branch here either, so every new Op must be given its own summary that
        // carries no raw value.
        Op.PressHome -> "PressHome"
        is Op.Mkdir -> "Mkdir ${op.dir.name.lowercase()}"
        is Op.PushAsset -> "PushAsset ${op.dest.segments.last()}"
        is Op.RemoveFile -> "RemoveFile ${op.path.segments.last()}"
        is Op.RestartHome -> "RestartHome ${op.component.flat}"
        is Op.StartActivity -> "StartActivity ${op.component.flat}"
        is Op.Read -> "Read ${op.kind.name.lowercase()}"
        // A settle / curtain cue: the verb and at most a bounded stage slug.
        is Op.Settle -> "Settle"
        is Op.CurtainCue -> "CurtainCue ${op.stage.name.lowercase()}"
        // A reboot / debug-off carry no payload — the verb only.
        Op.Reboot -> "Reboot"
        Op.DebugOff -> "DebugOff"
    }

    /** The resolved profile — a short bounded slug. [ProfileResolution.BrandSureSet] carries only a scrubbed brand. */
    fun profile(res: ProfileResolution?): String = when (res) {
        // A missing resolution logs exactly like None.
        null, is ProfileResolution.None -> "none"
        is ProfileResolution.Exact -> "exact ${res.profile.id}"
        // The brand, cleaned and bounded to 40 characters.
        is ProfileResolution.BrandSureSet -> "brand set ${clean(res.brand, 40)}"
    }

    /** A one-line device label for a log header — brand/model/device, bounded and scrubbed, plus the SDK level. */
    fun tv(f: DeviceFacts): String =
        "tv ${clean(f.brand, 40)} ${clean(f.model, 60)} (${clean(f.device, 60)}) sdk ${f.sdk}"

    /**
     * A caller-supplied label, made log-safe: control characters and whitespace fold to spaces so it cannot forge a line,
     * runs of spaces collapse, the result is trimmed, scrubbed, and cut to [max] characters.
     */
    fun clean(text: String, max: Int = 160): String {
        // Every control character and whitespace character becomes a space first, so an embedded
        // newline or tab cannot start a new log line; a newline then a tab between two words
        // become two spaces.
        val flat = buildString { for (ch in text) append(if (ch.isISOControl() || ch.isWhitespace()) ' ' else ch) }
        // Collapsing and trimming run before the scrub, and the cut runs last, so the result never
        // exceeds max whatever Scrub.text returns; "a  b " becomes "a b" before scrubbing.
        return flat.replace(Regex(" {2,}"), " ").trim().let { Scrub.text(it) }.take(max)
    }
}

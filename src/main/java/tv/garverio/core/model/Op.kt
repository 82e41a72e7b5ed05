/*
 * Describes every operation as an immutable value, with no behaviour of its own. Code that
 * consumes these values branches on their type. Operations without parameters are singletons, and
 * the rest compare by their fields.
 */
package tv.garverio.core.model

/**
 * Because the interface is sealed, a `when` over Op can be exhaustive, so adding a variant makes
 * every such `when` fail to compile until it handles the new case.
 */
sealed interface Op {

    /**
     * Both `sha256` and `signer` are of type Sha256, so positional construction could swap them
     * unnoticed; named arguments avoid that.
     */
    data class Install(
        val apk: RemotePath,
        val sha256: Sha256,
        val pkg: PackageName,
        val versionCode: Long,
        val signer: Sha256,
        val flags: Set<InstallFlag>,
    ) : Op

    data class Uninstall(val pkg: PackageName) : Op
    data class DefaultState(val pkg: PackageName) : Op
    data class Enable(val pkg: PackageName) : Op
    data class Disable(val pkg: PackageName) : Op
    data class SetHome(val component: Component) : Op
    /**
     * A null `value` is allowed here.
     */
    data class SettingsPut(val key: SettingKey, val value: String?) : Op
    data class PushAsset(val src: BlobRef, val dest: RemotePath, val sha256: Sha256) : Op
    data class Mkdir(val dir: RemoteDir) : Op
    data class RemoveFile(val path: RemotePath) : Op
    data object Reboot : Op
    data class RestartHome(val component: Component) : Op
    data class StartActivity(val component: Component, val wait: Boolean) : Op

    data object PressHome : Op
    data class VerifyHome(val expected: Component) : Op

    /**
     * No range is enforced on `seconds` at construction.
     */
    data class ArmHomeWatchdog(val stock: Component, val seconds: Int, val token: RunToken) : Op

    data class KillWatchdog(val token: RunToken) : Op

    data class ConfirmHome(val token: RunToken) : Op
    data class Settle(val seconds: Int) : Op

    /** A state read; [arg] is optional and defaults to none. */
    data class Read(val kind: ProbeKind, val arg: ReadArg? = null) : Op

    /** Group fields default to no group. */
    data class CurtainCue(
        val receiver: Component,
        val token: RunToken,
        val stage: CurtainStage,
        val count: Int,
        val total: Int,
        val group: CurtainGroup = CurtainGroup.NONE,
        val groupCount: Int = 0,
        val groupTotal: Int = 0,
    ) : Op

    /**
     * Unlike Install, this takes its source as a BlobRef rather than a RemotePath, and it has no
     * install flags.
     */
    data class InstallStream(
        val blob: BlobRef,
        val sha256: Sha256,
        val pkg: PackageName,
        val versionCode: Long,
        val signer: Sha256,
    ) : Op

    data object DebugOff : Op
}

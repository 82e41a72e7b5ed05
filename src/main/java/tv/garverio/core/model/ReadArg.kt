/*
 * Each read argument is a typed case, so a when over the four cases can be exhaustive.
 */
package tv.garverio.core.model

/** Read-only typed args. */
sealed interface ReadArg {
    data class Ns(val ns: SettingsNs) : ReadArg
    data class Pkg(val pkg: PackageName) : ReadArg
    data class Path(val path: RemotePath) : ReadArg
    data class Token(val token: RunToken) : ReadArg
}

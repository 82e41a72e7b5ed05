/*
 * The outcome of a decode: either the document with its warnings, or a rejection reason.
 */
package tv.garverio.core.spec

public sealed interface DecodeResult {

    public data class Ok(public val doc: LauncherConfigDoc, public val warnings: List<String>) : DecodeResult

    public data class Rejected(public val reason: String) : DecodeResult
}

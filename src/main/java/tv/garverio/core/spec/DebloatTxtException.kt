/*
 * Signals a debloat.txt error; its message reads folder/debloat.txt:line: detail.
 */
package tv.garverio.core.spec

public class DebloatTxtException(public val folder: String, public val line: Int, detail: String) :
    IllegalArgumentException("$folder/debloat.txt:$line: $detail")

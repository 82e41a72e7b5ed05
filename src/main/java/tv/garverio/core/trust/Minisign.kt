/*
 * Checks a signature over data against a list of candidate keys.
 */
package tv.garverio.core.trust

interface Minisign {
    fun verify(data: ByteArray, signature: ByteArray, keys: List<MinisignKey>): VerifyOutcome
}

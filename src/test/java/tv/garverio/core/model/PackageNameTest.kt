/*
 * Checks that the PackageName constructor accepts "android", a dotted name with underscores and
 * digits after a segment's first letter, and a 255-character name, and that it throws on every
 * listed malformed name and on 256 characters.
 */
package tv.garverio.core.model

import org.junit.Assert.assertTrue
import org.junit.Test

class PackageNameTest {
    @Test
    fun acceptsAndroidAndDottedNamesAndRefusesTheRest() {
        for (ok in listOf("android", "com.example_1.app", "a".repeat(255))) {
            // The name under test is the assertion message, so a failure shows which input broke.
            assertTrue(ok, runCatching { PackageName(ok) }.isSuccess)
        }
        for (bad in listOf("", "1com.x", "com..x", "com.x.", "com.1x", "com x", "com.x'y", "a".repeat(256))) {
            assertTrue(bad, runCatching { PackageName(bad) }.isFailure)
        }
    }
}

/*
 * Checks that BundledProfileSource resolves a device from its build properties into one of three
 * results: an exact profile, its brand's sure set, or none.
 */
package tv.garverio.core.spec

import org.junit.Assert.assertEquals
import org.junit.Test
import tv.garverio.core.model.DeviceFacts

class BundledProfileSourceTest {

    /**
     * Only brand, model and device vary. Brand fills the first two fields, and the fingerprint
     * string is built from brand and device.
     */
    private fun facts(brand: String, model: String, device: String) = DeviceFacts(
        brand, brand, model, device, "1234", 31, "12", "$brand/$device/$device:12/SP1A/1:user/release-keys",
        listOf("arm64-v8a"), 2048, true, true, emptySet(), false, "en-US",
    )

    @Test
    fun resolvesTvFamilyFromProps() {
        val source = BundledProfileSource()
        // Brand, model and device together pick this bundled profile.
        val exact = source.resolveNow(facts("google", "Chromecast", "sabrina")) as ProfileResolution.Exact
        assertEquals("google-chromecast-gtv", exact.profile.id)
        // A model no profile names falls back to its brand's sure set, and an unknown brand to none.
        val brand = source.resolveNow(facts("Xiaomi", "MiTV-AXSO0", "machuca")) as ProfileResolution.BrandSureSet
        assertEquals("Xiaomi", brand.brand)
        val none = source.resolveNow(facts("Acme", "Box", "box")) as ProfileResolution.None
        // Even with no profile, the result still lists launchers to treat as stock, so later steps
        // always have some.
        assertEquals(KnownLaunchers.generic, none.stockLaunchers)
    }
}

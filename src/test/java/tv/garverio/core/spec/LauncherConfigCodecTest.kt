package tv.garverio.core.spec

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherConfigCodecTest {

    @Test
    fun bundledThemesDecode() {
        val themes = BundledThemeSource().bundled()
        assertEquals(listOf("default", "aurora", "six-columns"), themes.map { it.id })
        assertEquals(6, themes[2].doc.columns)
        // Only aurora ships a picture; its ref reads back the same bytes.
        val wallpaper = themes[1].wallpaper!!
        assertEquals(wallpaper.size, BundledThemeSource.bytes(wallpaper)!!.size.toLong())
        assertEquals(null, themes[0].wallpaper)
        // What decode read, encode writes back to a document that decodes the same.
        val again = LauncherConfigCodec.decode(LauncherConfigCodec.encode(themes[1].doc)) as DecodeResult.Ok
        assertEquals(themes[1].doc, again.doc)
    }

    @Test
    fun malformedConfigIsRefused() {
        assertTrue(LauncherConfigCodec.decode("{\"columns\": 4,".toByteArray()) is DecodeResult.Rejected)
        // A list is not the object the launcher reads.
        assertTrue(LauncherConfigCodec.decode("[4]".toByteArray()) is DecodeResult.Rejected)
        // An empty colour would crash the launcher when Home starts.
        assertTrue(LauncherConfigCodec.decode("{\"background_color\": \" \"}".toByteArray()) is DecodeResult.Rejected)
        assertArrayEquals("{}\n".toByteArray(), LauncherConfigCodec.encode(LauncherConfigDoc()))
    }
}

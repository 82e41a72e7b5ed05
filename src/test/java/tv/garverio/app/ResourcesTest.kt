/*
 * Checks that the R classes of the seven feature and design modules agree with the app module's
 * merged R class and resource table, and that sample strings format with the arguments their
 * callers pass. shippedIds reflects over each module R's nested classes, such as string, plurals
 * and font. It collects every static int field as a (type, name, id) triple, and both tests use
 * that list.
 */
package tv.garverio.app

import android.content.res.Resources
import android.icu.text.MessageFormat
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Modifier
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.feature.backup.R as BackupR
import tv.garverio.feature.connect.R as ConnectR
import tv.garverio.feature.launcher.R as LauncherR
import tv.garverio.feature.manage.R as ManageR
import tv.garverio.feature.modules.R as ModulesR
import tv.garverio.feature.setup.R as SetupR
import tv.garverio.ui.design.R as DesignR

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val res: Resources = ApplicationProvider.getApplicationContext<android.content.Context>().resources

    /**
     * Only R classes listed here are checked by either test.
     */
    private val shipped = listOf(
        BackupR::class.java, ConnectR::class.java, LauncherR::class.java, ManageR::class.java,
        ModulesR::class.java, SetupR::class.java, DesignR::class.java,
    )

    /** Every (type, name, id) of the shipped R.java files. */
    private fun shippedIds() = shipped.flatMap { r ->
        r.declaredClasses.flatMap { type ->
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.java }
                .map { Triple(type.simpleName, it.name, it.getInt(null)) }
        }
    }

    @Test
    fun aaptGivesEveryShippedIdToTheSameName() {
        val ids = shippedIds()
        // 795 names across the seven files, several of them in more than one file.
        assertEquals(795, ids.map { it.first to it.second }.toSet().size)
        for ((type, name, id) in ids) {
            // Looks up the same type and name in tv.garverio.app.R by reflection; a different
            // value fails with "type/name" as the message.
            val app = Class.forName("tv.garverio.app.R\$$type").getField(name).getInt(null)
            assertEquals("$type/$name", id, app)
            // getResourceName shows the id resolves in the app's resource table under the app
            // package, not only that the numbers agree.
            assertEquals("tv.garverio.app:$type/$name", res.getResourceName(id))
        }
        // One font, the launcher mipmap and a raw text file are also loaded, so the ids point at
        // resources that actually open.
        assertNotNull(res.getFont(DesignR.font.cyt_outfit))
        assertNotNull(res.getDrawable(DesignR.mipmap.cyt_ic_launcher, null))
        assertTrue(res.openRawResource(DesignR.raw.cyt_outfit_ofl).bufferedReader().readText().isNotBlank())
    }

    @Test
    fun aStringOfEachShippedClassFormatsWithItsCallersArguments() {
        // Parses the string resource as an ICU MessageFormat with named arguments. For example,
        // welcome_found_many gives "3 TVs found" for count 3 and "1 TV found" for count 1, so the
        // pattern picks the plural form from the count.
        fun icu(id: Int, vararg args: Pair<String, Any>) =
            MessageFormat(res.getString(id), Locale.ENGLISH).format(args.toMap())
        assertEquals("Back to 3 May", icu(BackupR.string.restore_row_undo_sub, "date" to "3 May"))
        assertEquals("3 TVs found", icu(ConnectR.string.welcome_found_many, "count" to 3))
        assertEquals("1 TV found", icu(ConnectR.string.welcome_found_many, "count" to 1))
        assertEquals("Home, Films and 2 more", icu(LauncherR.string.home_row_dock_rows, "names" to "Home, Films", "count" to 2))
        assertEquals("Den TV in Kitchen", icu(ManageR.string.manage_tv_title, "tv" to "Den TV", "room" to "Kitchen"))
        assertEquals("Remove Clock from Den TV?", icu(ModulesR.string.modules_remove_title, "name" to "Clock", "tv" to "Den TV"))
        assertEquals("7 of 40 apps will be switched off.", icu(SetupR.string.customise_live, "total" to 40, "off" to 7))
        // These two use Android's positional format and plurals rather than ICU, so they go
        // through getString and getQuantityString.
        assertEquals("Ads: 2 of 5 off", res.getString(DesignR.string.cyt_group_count, "Ads", 2, 5))
        assertEquals("Show 4 more", res.getQuantityString(DesignR.plurals.cyt_show_more, 4, 4))
        // Every pattern with named arguments parses as ICU MessageFormat.
        for ((type, _, id) in shippedIds()) {
            // Building the MessageFormat throws on a malformed pattern, which fails the test;
            // strings with no brace are skipped.
            if (type == "string" && '{' in res.getString(id)) MessageFormat(res.getString(id), Locale.ENGLISH)
        }
    }
}

/*
 * Checks that ShellRenderer turns each Op into one or more quoted shell command lines plus an
 * optional receipt Op that reads the result back. It also checks that the renderer refuses unsafe
 * packages, that check() compares command output with the expected result, and that inverse()
 * builds an undo Op from a Prior snapshot. The tests run in this order through the renderer:
 * render an Op, render its receipt, check the output, then ask for the inverse.
 */
package tv.garverio.core.ops

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.garverio.core.model.Component
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Prior
import tv.garverio.core.model.ProbeKind
import tv.garverio.core.model.RunToken

class ShellRendererTest {
    private val renderer = ShellRenderer()
    private val ads = PackageName("com.example.ads")

    @Test
    fun disableBecomesOneQuotedLineWithItsReceipt() {
        val r = renderer.render(Op.Disable(ads))
        // Every argument is wrapped in single quotes, so a package name is passed as one word.
        assertEquals(listOf("'pm' 'disable-user' '--user' '0' 'com.example.ads'"), r.lines.map { it.text })
        assertEquals(Op.Read(ProbeKind.DISABLED), r.receipt)
        // The receipt is itself an Op and goes through the same render path, so it is shown as a
        // quoted read command.
        assertEquals(listOf("'pm' 'list' 'packages' '-d'"), renderer.render(r.receipt!!).lines.map { it.text })
    }

    @Test
    fun armHomeWatchdogClearsTheTokenFileThenStartsTheRawTimer() {
        val stock = Component(PackageName("com.google.android.tvlauncher"), ".MainActivity")
        // The token is part of the marker file name, the process label and the log name. A second
        // run with another token therefore touches none of this run's files.
        val r = renderer.render(Op.ArmHomeWatchdog(stock, 150, RunToken("0123456789abcdef")))
        val dir = "/data/local/tmp/cleanyourtv"
        // The first line deletes any old marker, so only a marker written after arming stops the
        // rollback. The timer sleeps 150 seconds and exits if the marker exists. Otherwise it
        // enables the stock launcher, sets it as home and starts HOME.
        assertEquals(
            listOf(
                "'rm' '-f' '$dir/home-ok-0123456789abcdef'",
                "nohup setsid sh -c 'sleep 150 & wait; [ -f $dir/home-ok-0123456789abcdef ] && exit 0; " +
                    "pm enable --user 0 com.google.android.tvlauncher; " +
                    "cmd package set-home-activity --user 0 com.google.android.tvlauncher/.MainActivity; " +
                    "am start -W -a android.intent.action.MAIN -c android.intent.category.HOME' " +
                    "cleanyourtv-rollback-0123456789abcdef >$dir/watchdog-0123456789abcdef.log 2>&1 &",
            ),
            r.lines.map { it.text },
        )
    }

    @Test
    fun refusesANameWithoutADotAndTheFramework() {
        for (name in listOf("nodot", "android")) {
            // Both names pass the PackageName constructor, so the refusal comes from render
            // itself.
            assertThrows(RenderRefused::class.java) { renderer.render(Op.Disable(PackageName(name))) }
        }
    }

    @Test
    fun refusesADenylistedPackageWithItsReason() {
        val e = assertThrows(RenderRefused::class.java) {
            renderer.render(Op.Uninstall(PackageName("com.android.wifi.resources")))
        }
        // The reason names the package and says why it is kept.
        assertEquals("protected package com.android.wifi.resources: it keeps the TV's Wi-Fi running", e.reason)
    }

    @Test
    fun disableCheckWantsTheExactPackageLine() {
        val op = Op.Disable(ads)
        // Passes even with surrounding spaces and other lines present, so check trims each line
        // and looks for one exact match.
        assertEquals(VerifyResult.Ok, renderer.check(op, "package:other.app\n  package:com.example.ads \n", Prior()))
        // A line that only starts with the package name does not count as a match.
        assertTrue(renderer.check(op, "package:com.example.ads2\n", Prior()) is VerifyResult.Mismatch)
    }

    @Test
    fun disableIsUndoneOnlyWhenThePackageWasOn() {
        // The undo depends on the state before the change. ENABLED gives Enable, DEFAULT gives
        // DefaultState, and a package already disabled by the user gives no undo at all.
        assertEquals(Op.Enable(ads), renderer.inverse(Op.Disable(ads), Prior(packageState = EnabledState.ENABLED)))
        assertEquals(Op.DefaultState(ads), renderer.inverse(Op.Disable(ads), Prior(packageState = EnabledState.DEFAULT)))
        assertNull(renderer.inverse(Op.Disable(ads), Prior(packageState = EnabledState.DISABLED_USER)))
    }
}

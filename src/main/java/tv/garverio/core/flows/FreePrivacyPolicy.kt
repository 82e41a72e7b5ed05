/*
 * Decides whether a plan may be sent free, by checking it against a fixed set of package names.
 * allows() rejects the plan unless its kind is SETUP or SWITCH_OFF, it has no sections, and it
 * contains at least one Disable. It then accepts the plan only if every Disable names a package in
 * that set and every other op is a Read or a Settle.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.planner.PlanKind

/**
 * The allowlist behind the free privacy cards. Only packages listed here may
 * be disabled by a free plan; anything else stays in Advanced.
 */
object FreePrivacyPolicy {

    /**
     * allows() looks up each Disable op's pkg in this set by equality. A single Disable whose
     * package is missing here makes the whole plan non-free, even if its other ops are in the set.
     */
    val packages: Set<PackageName> = setOf(
        PackageName("com.amazon.audiolatencymeasurer"),
        PackageName("com.amazon.ceviche"),
        PackageName("com.amazon.client.metrics"),
        PackageName("com.amazon.client.metrics.api"),
        PackageName("com.amazon.device.crashmanager"),
        PackageName("com.amazon.device.logmanager"),
        PackageName("com.amazon.device.metrics"),
        PackageName("com.amazon.device.telemetry.emitter"),
        PackageName("com.amazon.dp.logger"),
        PackageName("com.amazon.ftvspatial"),
        PackageName("com.amazon.livedeviceservice"),
        PackageName("com.amazon.metrics.api"),
        PackageName("com.amazon.minerva.client.api"),
        PackageName("com.amazon.neo.minerva"),
        PackageName("com.amazon.neo.minerva.logcat"),
        PackageName("com.amazon.perfc"),
        PackageName("com.amazon.perfcollection"),
        PackageName("com.amazon.privacypassservice"),
        PackageName("com.amazon.tv.acr"),
        PackageName("com.amazon.tv.developer.dataservice"),
        PackageName("com.amazon.tv.fw.metrics"),
        PackageName("com.amazon.wirelessmetrics.service"),
        PackageName("com.android.adservices.api"),
        PackageName("com.android.federatedcompute.services"),
        PackageName("com.android.ondevicepersonalization.services"),
        PackageName("com.android.tv.feedbackconsent"),
        PackageName("com.apps.function.gdpr"),
        PackageName("com.fireos.usagestats.proxy"),
        PackageName("com.google.android.apps.tv.netoscope"),
        PackageName("com.google.android.federatedcompute"),
        PackageName("com.google.android.feedback"),
        PackageName("com.google.android.ondevicepersonalization.services"),
        PackageName("com.google.android.partnersetup"),
        PackageName("com.google.android.tv.bugreportsender"),
        PackageName("com.google.android.tv.remotecontrol.logging"),
        PackageName("com.hisense.app.logreport"),
        PackageName("com.hisense.evservice"),
        PackageName("com.hisense.hitv.das"),
        PackageName("com.hisense.logupload"),
        PackageName("com.hisense.platformreport"),
        PackageName("com.hisense.service.hproxy"),
        PackageName("com.jmgo.spider"),
        PackageName("com.miui.analytics"),
        PackageName("com.miui.misightservice"),
        PackageName("com.miui.tv.analytics"),
        PackageName("com.nvidia.diagtools"),
        PackageName("com.nvidia.feedback"),
        PackageName("com.nvidia.shield.registration"),
        PackageName("com.nvidia.stats"),
        PackageName("com.oemservice"),
        PackageName("com.qterics.da.product"),
        PackageName("com.sdt.deviceinfo"),
        PackageName("com.smartdevice.acr.recommendation"),
        PackageName("com.smartdevice.aftersale"),
        PackageName("com.smartdevice.recordactivation"),
        PackageName("com.sony.dtv.da.service"),
        PackageName("com.sony.dtv.sonybugreportsys"),
        PackageName("com.sony.dtv.usercontext"),
        PackageName("com.sonyericsson.idd.agent"),
        PackageName("com.tcl.bi"),
        PackageName("com.tcl.c2dm.client"),
        PackageName("com.tcl.guard"),
        PackageName("com.tcl.logkit"),
        PackageName("com.tcl.profilemanager"),
        PackageName("com.tcl.recognize.service"),
        PackageName("com.tcl.tvhealthcheck"),
        PackageName("com.verizon.tv.ams"),
        PackageName("com.vestel.smartcenter"),
        PackageName("com.vestel.smartlogger"),
        PackageName("com.vestel.vestelreporter"),
        PackageName("com.vt.tv.evservice"),
        PackageName("com.xgimi.bugreportsender"),
        PackageName("com.xgimi.datareporter"),
        PackageName("com.xiaomi.mitv.csi"),
        PackageName("com.xiaomi.statistic"),
        PackageName("com.xiaomi.tvqs"),
        PackageName("com.xiaomi.tvqs.overseas"),
        PackageName("com.xiaomi.tvqs.overseas.y24"),
        PackageName("fr.freebox.fbxstats"),
        PackageName("org.droidtv.candeebug"),
        PackageName("org.droidtv.gel"),
        PackageName("org.droidtv.tv.frameworklogger"),
        PackageName("org.droidtv.usagelogger"),
        PackageName("tv.alphonso.alphonso_eula"),
        PackageName("tv.anoki.acr.anokiacroptin"),
        PackageName("tv.anoki.acr.controller"),
        PackageName("tv.inscape.tvclient.inscapeacr"),
        PackageName("tv.samba.ssm"),
        PackageName("tv.samba.ssm.ui"),
    )

    /**
     * Free send only for a Setup/Switch-off plan without sections that disables
     * at least one package and whose every op is in-policy (Disable of a listed
     * package, Read or Settle).
     */
    fun allows(kind: PlanKind, ops: List<Op>, hasSections: Boolean): Boolean {
        // Only SETUP and SWITCH_OFF plans can be free, so a REBOOT plan returns false here before
        // its ops are looked at. The two-element set is rebuilt on every call.
        if (kind !in setOf(PlanKind.SETUP, PlanKind.SWITCH_OFF)) return false
        // Any section rejects the plan outright, whatever its ops are.
        if (hasSections) return false
        // This check is needed because ops.all below returns true for an empty list. Without it,
        // an empty plan, or a plan such as [Read, Settle] with no Disable, would count as free.
        val hasDisable = ops.any { it is Op.Disable }
        if (!hasDisable) return false
        // The when is exhaustive over the cases it names, and its else sends every other Op
        // subtype to false. For example, [Disable(listed), Read, Settle] returns true.
        // [Disable(listed), Disable(unlisted)] returns false, and so does [Disable(listed),
        // Reboot].
        return ops.all { op ->
            when (op) {
                is Op.Disable -> packages.contains(op.pkg)
                is Op.Read, is Op.Settle -> true
                else -> false
            }
        }
    }
}

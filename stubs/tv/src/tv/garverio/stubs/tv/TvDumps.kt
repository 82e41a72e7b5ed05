// A stand-in Android TV for tests and the start command (not part of the app): `dumpsys` of the
// services the app reads (package, activity, tv_input, hdmi_control, wifi, input_method, dreams),
// printed from the TV state in the layout Android's services use.
package tv.garverio.stubs.tv

/**
 * Answers `dumpsys` from the live TV state: with no service it lists the services present, an
 * absent service gets a not-found line, and each present one gets text built by its own method
 * from TvState and TvData; tv_input and hdmi_control count as present only when the data file
 * defines them.
 */
internal object TvDumps {
    fun dumpsys(st: TvState, a: List<String>, io: Io): Int {
        val service = a.firstOrNull() ?: run {
            // Android's dumpsys, after this list, goes on to dump every service; this stub prints
            // only the list.
            io.say("Currently running services:\n" + SERVICES.filter { present(st, it) }.joinToString("") { "  $it\n" })
            return 0
        }
        if (!present(st, service)) {
            io.say("Can't find service: $service\n")
            return 0
        }
        io.say(
            when (service) {
                "package" -> packages(st, a.getOrNull(1))
                "activity" -> activities(st)
                "tv_input" -> tvInput(st)
                "hdmi_control" -> hdmi(st.data.hdmi!!)
                "wifi" -> wifi(st)
                "input_method" -> "Input Method Manager Service state:\n" + st.query(true, IME, emptyList())
                    .joinToString("") { (p, c) -> "  InputMethodInfo{${p.flat(c.name)}, settings: null}\n" } +
                    "  mCurMethodId=${st.data.settings("secure")["default_input_method"]}\n"
                else -> "DreamManagerService:\n  mCurrentDream=" +
                    (st.data.dream?.let { "DreamRecord{token=${TvState.hexId(it)}, name=ComponentInfo{$it}}" } ?: "null") + "\n"
            },
        )
        return 0
    }

    private val SERVICES = listOf("activity", "dreams", "hdmi_control", "input_method", "package", "tv_input", "wifi")
    private const val IME = "android.view.InputMethod"

    private fun present(st: TvState, service: String) = when (service) {
        "tv_input" -> st.data.tvInputs != null
        "hdmi_control" -> st.data.hdmi != null
        else -> service in SERVICES
    }

    /**
     * `dumpsys package [packages|PKG]`: the resolver tables (all, or for one package), then the
     * package records. `packages` prints only the records.
     */
    private fun packages(st: TvState, arg: String?): String {
        val only = arg?.takeIf { it != "packages" }
        val list = st.data.packages.filter { only == null || it.name == only }.sortedBy { it.name }
        if (only != null && list.isEmpty()) return ""
        val sb = StringBuilder()
        if (arg != "packages") {
            resolver(sb, "Activity Resolver Table:", list.flatMap { p -> p.activities.map { p to it } })
            resolver(sb, "Service Resolver Table:", list.flatMap { p -> p.services.map { p to it } })
        }
        sb.append("Packages:\n")
        for (p in list) {
            val flags = listOfNotNull("SYSTEM".takeIf { p.system }, "HAS_CODE", "ALLOW_CLEAR_USER_DATA",
                "UPDATED_SYSTEM_APP".takeIf { p.updated }, "PERSISTENT".takeIf { p.persistent }).joinToString(" ")
            val dir = p.path.substringBeforeLast('/')
            // userId here comes from a hash of the name, minSdk is always 21 and targetSdk is the
            // system's SDK level, whereas Android prints the values held for the package.
            sb.append("  Package [${p.name}] (${TvState.hexId(p.name)}):\n")
                .append("    userId=${10000 + (p.name.hashCode() and 0x3ff)}\n")
                .append("    pkg=Package{${TvState.hexId(p.path)} ${p.name}}\n")
                .append("    codePath=$dir\n")
                .append("    resourcePath=$dir\n")
                .append("    versionCode=${p.versionCode} minSdk=21 targetSdk=${st.data.props["ro.build.version.sdk"] ?: "30"}\n")
                .append("    versionName=${p.versionName}\n")
                .append("    flags=[ $flags ]\n")
                .append("    pkgFlags=[ $flags ]\n")
            if (p.permissions.isNotEmpty()) {
                sb.append("    requested permissions:\n")
                p.permissions.forEach { sb.append("      $it\n") }
            }
            sb.append("    User 0: ceDataInode=0 installed=${p.installed} hidden=false suspended=false stopped=false " +
                "notLaunched=false enabled=${p.enabled} instant=false virtual=false\n")
        }
        return sb.toString()
    }

    private fun resolver(sb: StringBuilder, title: String, comps: List<Pair<Pkg, Comp>>) {
        sb.append("$title\n  Non-Data Actions:\n")
        comps.flatMap { (p, c) -> c.filters.filter { ".category." !in it }.map { it to (p to c) } }
            .groupBy({ it.first }, { it.second }).toSortedMap()
            .forEach { (action, list) ->
                sb.append("      $action:\n")
                list.forEach { (p, c) -> sb.append("        ${TvState.hexId(p.name + c.name)} ${p.flat(c.name)} filter ${TvState.hexId(c.name)}\n") }
            }
        sb.append("\n")
    }

    private fun activities(st: TvState): String {
        val sb = StringBuilder("ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)\nDisplay #0 (activities from top to bottom):\n")
        st.data.resumed?.let { r ->
            val record = "ActivityRecord{${TvState.hexId(r)} u0 $r t${(r.hashCode() and 0xff) + 1}}"
            sb.append("  * Task{${TvState.hexId("task$r")} #${(r.hashCode() and 0xff) + 1} type=standard A=${r.substringBefore('/')}}\n")
                .append("    * Hist  #0: $record\n")
                .append("  ResumedActivity: $record\n")
                .append(" Resumed activities in task display areas (from top to bottom):\n")
                .append("    topResumedActivity=$record\n")
        }
        return sb.toString()
    }

    /** The inputs of live packages; an HDMI input prints its hardware connection on one line. */
    private fun tvInput(st: TvState): String {
        val inputs = st.data.tvInputs!!.filter { st.data.pkg(it.pkg)?.live == true }
        val sb = StringBuilder("TvInputManagerService (dumpsys tv_input)\nUser Ids (Current user: 0):\n  0\n")
        sb.append("inputMap: inputId -> TvInputState\n")
        inputs.forEach { sb.append("  ${it.id}: TvInputState{info=${info(it)}, state=0}\n") }
        sb.append("TvInputHardwareManager:\n  mConnections: deviceId -> Connection\n")
        inputs.filter { it.hdmiPort != null }.forEachIndexed { n, it ->
            sb.append("    $n: Connection{ mHardwareInfo: TvInputHardwareInfo {id=$n, type=9, audio_type=0, audio_addr=, " +
                "hdmi_port=${it.hdmiPort}}, mInfo: ${info(it)}}\n")
        }
        return sb.toString()
    }

    private fun info(i: TvInput) = "TvInputInfo{id=${i.id}, pkg=${i.pkg}, service=${i.service}}"

    private fun hdmi(h: Hdmi): String {
        val sb = StringBuilder("HdmiControlService (dumpsys hdmi_control)\nmProhibitMode: false\nmPowerStatus: 0\nmPortInfo:\n")
        h.ports.forEach { sb.append("  port_id: ${it.id}, address: ${it.address}, cec: ${it.cec}, arc: ${it.arc}\n") }
        sb.append("HdmiCecLocalDeviceTv:\n  mDeviceInfos:\n")
        h.devices.forEach {
            sb.append("    CEC: logical_address: 0x%02X device_type: 0x%02X cec_version: 5 vendor_id: 0x000000 display_name: %s power_status: 0 physical_address: %s port_id: %d\n"
                .format(it.logical, it.type, it.name, it.physical, it.port))
        }
        return sb.toString()
    }

    private fun wifi(st: TvState): String {
        val sb = StringBuilder("Wi-Fi is enabled\nConfigured networks Begin\n")
        st.data.wifi.forEachIndexed { n, w ->
            sb.append(" ID: $n SSID: \"${w.ssid}\" PROVIDER-NAME: null BSSID: null FQDN: null PRIO: 0 HIDDEN: false\n")
                .append(" cuid=1000 cname=${w.creator} luid=1000 lname=${w.creator}\n")
        }
        return sb.append("Configured networks End\n").toString()
    }
}

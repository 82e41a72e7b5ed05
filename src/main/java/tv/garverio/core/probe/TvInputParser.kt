package tv.garverio.core.probe

import tv.garverio.core.model.PackageName

/** Finds the TV inputs in a TV input service dump.
 *    • A line containing "Can't find service" → empty list.
 *  hdmi_port: taken from a TvInputHardwareInfo line that also carries the TvInputInfo; otherwise
 *  recovered from an "HDMI<n>" part of the input id. */
object TvInputParser {
    private val INFO = Regex("""TvInputInfo\{id=([A-Za-z0-9_.$/:-]{1,300}), pkg=([A-Za-z][A-Za-z0-9_.]{0,254}), service=""")
    private val HW_PORT = Regex("""TvInputHardwareInfo \{id=\d+, type=9,.*?hdmi_port=(\d{1,3})""")
    private val NAME_PORT = Regex("""[Hh][Dd][Mm][Ii](\d)""")

    data class Input(val id: String, val pkg: PackageName, val hdmiPort: Int?)

    fun parse(lines: Sequence<String>): List<Input> {
        val inputs = LinkedHashMap<String, PackageName>()
        val ports = HashMap<String, Int>()           // id -> port, from a hardware line carrying the input's info
        for (l in capped(ProbeStage.INPUTS, lines)) {
            // This discards every input already collected, not just the rest of the dump.
            if (l.contains("Can't find service")) return emptyList()
            // For a repeated id the first package wins. Ids whose pkg `packageName` rejects are
            // skipped.
            INFO.findAll(l).forEach { m -> packageName(m.groupValues[2])?.let { inputs.putIfAbsent(m.groupValues[1], PackageName(it)) } }
            // A port is kept only when the hardware line also carries the input's info. The first
            // info on that line takes it.
            HW_PORT.find(l)?.let { p -> INFO.find(l)?.let { ports[it.groupValues[1]] = p.groupValues[1].toInt() } }
        }
        // Fallback reads the segment after the first '/'. For example, "pkg/HDMI2" gives 2. Only
        // one digit is read, so "HDMI12" gives 1.
        return inputs.map { (id, pkg) -> Input(id, pkg, ports[id] ?: NAME_PORT.find(id.substringAfter('/').substringBefore('/'))?.groupValues?.get(1)?.toInt()) }
    }
}

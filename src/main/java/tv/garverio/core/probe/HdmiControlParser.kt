package tv.garverio.core.probe

// The HDMI-CEC view: which devices sit on which ports, what they are, and whether the host TV has an HDMI control service to report at all. Pure; usable offline.
object HdmiControlParser {
    data class Device(val name: String, val logicalAddress: Int, val deviceType: Int, val physicalAddress: Int, val port: Int) {
        fun isTvItself() = physicalAddress == 0 && logicalAddress == 0
        /**
         * The low 12 bits hold the hops past the TV's own port, so 0x1000 sits directly on port 1
         * and 0x1100 sits behind something on port 1.
         */
        val behindSwitch: Boolean get() = (physicalAddress and 0xFFF) != 0
    }

    data class Port(val id: Int, val physicalAddress: Int, val cec: Boolean?, val arc: Boolean?)

    data class Report(val devices: List<Device>, val ports: List<Port>, val serviceMissing: Boolean) {
        // Device names grouped by the HDMI port they stream from.
        fun namesByPort(): Map<Int, List<String>> =
            devices.filter { !it.isTvItself() }.groupBy { it.port }.mapValues { e -> e.value.map { it.name } }
    }

    // Single-device lines: "logical_address: 0x4, device_type: 0x4, ... display_name: Player power_status: ... physical_address: 0x1000 ..."
    private val LOGICAL = Regex("logical_address:\\s*0x([0-9A-Fa-f]{1,2})\\b")
    private val TYPE = Regex("device_type:\\s*0x([0-9A-Fa-f]{1,2})\\b")
    private val NAME = Regex("display_name:\\s*(.*?)\\s*(?:power_status:|physical_address:|\$)")
    private val PHYSICAL = Regex("physical_address:\\s*0x([0-9A-Fa-f]{1,4})\\b")
    private val PORT_ID = Regex("port_id:\\s*(-?\\d{1,3})\\b")

    // A device's port comes from its physical address when it prints no positive 'port_id'.

    // Port lines: "port_id: 4, address: 0x4000, cec: true, arc: false"
    private val PORT_LINE = Regex("port_id:\\s*(\\d{1,3}),\\s*address:\\s*0x([0-9A-Fa-f]{1,4})(?:,\\s*cec:\\s*(true|false))?(?:,\\s*arc:\\s*(true|false))?")

    // Newer-style port lines: HdmiPortInfo{id=1,address=0x1000,cec=false,arc=false,...}
    private val PORT_INFO_NEW = Regex("HdmiPortInfo\\{id=(\\d{1,3}),([^{}]{0,256})")
    /**
     * The lookbehind keeps a longer key ending in "address=" from matching. The body stops at a
     * brace, so fields of a following HdmiPortInfo are not read.
     */
    private val PORT_ADDRESS = Regex("(?<![A-Za-z])address=0x([0-9A-Fa-f]{1,4})\\b")
    private val PORT_CEC = Regex("(?<![A-Za-z])cec=(true|false)\\b")
    private val PORT_ARC = Regex("(?<![A-Za-z])arc=(true|false)\\b")
    // Display names are kept only when they are at most 14 printable ASCII characters.
    private val OSD_NAME = Regex("^[ -~]{0,14}$")

    fun parse(lines: Sequence<String>): Report {
        val kept = capped(ProbeStage.INPUTS, lines).map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // A single error line marks the whole report missing, even if other lines parsed.
        val missing = kept.isEmpty() || kept.any { it.contains("Can't find service") || it.contains("does not exist") }
        if (missing) return Report(emptyList(), emptyList(), serviceMissing = true)
        val devices = LinkedHashMap<String, Device>()
        val ports = LinkedHashMap<Int, Port>()
        for (line in kept) {
            val pa = PHYSICAL.find(line)
            val la = LOGICAL.find(line)
            if (pa != null && la != null && line.contains("display_name:")) {
                val p = pa.groupValues[1].toInt(16)
                val l = la.groupValues[1].toInt(16)
                // Devices are keyed by logical/physical address and the first line wins. With no
                // positive port_id, the port is the top nibble of the physical address, so 0x2100
                // gives port 2. A missing type becomes -1, and a name failing OSD_NAME becomes
                // empty.
                devices.putIfAbsent("$l/$p", Device(
                    name = NAME.find(line)?.groupValues?.get(1)?.trim()
                        .orEmpty().takeIf { OSD_NAME.matches(it) }.orEmpty(),
                    logicalAddress = l,
                    deviceType = TYPE.find(line)?.groupValues?.get(1)?.toInt(16) ?: -1,
                    physicalAddress = p,
                    port = (PORT_ID.find(line)?.groupValues?.get(1)?.toInt() ?: 0)
                        .takeIf { it > 0 } ?: ((p shr 12) and 0xF)
                ))
                continue
            }
            // Device lines without a display name can still carry "port_id:". Skipping them keeps
            // them from being read as port lines.
            if ("logical_address" in line) continue
            val port = PORT_LINE.find(line)?.let {
                Port(it.groupValues[1].toInt(), it.groupValues[2].toInt(16),
                    it.groupValues[3].takeIf { v -> v.isNotEmpty() }?.toBooleanStrict(),
                    it.groupValues[4].takeIf { v -> v.isNotEmpty() }?.toBooleanStrict())
            } ?: PORT_INFO_NEW.find(line)?.let {
                val body = it.groupValues[2]
                // A newer-style port needs address, cec and arc all present, or the line is
                // dropped.
                val addr = PORT_ADDRESS.find(body) ?: return@let null
                val cec = PORT_CEC.find(body) ?: return@let null
                val arc = PORT_ARC.find(body) ?: return@let null
                Port(it.groupValues[1].toInt(), addr.groupValues[1].toInt(16),
                    cec.groupValues[1].toBooleanStrict(), arc.groupValues[1].toBooleanStrict())
            } ?: continue
            // The first line seen for a port id wins.
            ports.putIfAbsent(port.id, port)
        }
        return Report(devices.values.toList(), ports.values.toList(), serviceMissing = false)
    }
}

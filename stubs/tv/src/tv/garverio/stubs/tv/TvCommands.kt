// A stand-in Android TV for tests and the start command (not part of the app): the TV's own
// commands (getprop, pm/cmd package, settings, am, input, screencap, ime, dumpsys and the toybox
// tools), each answering from the TV state and changing it on writes, in the formats Android prints.
package tv.garverio.stubs.tv

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

/**
 * Answers one shell command by name from the shared TvState. `run` handles sleep and reboot
 * without the state lock, and reads a streamed `-S` install from stdin before taking the lock for
 * the install itself. Every other known command runs inside one synchronized block on st.lock, and
 * an unknown name gives null. Each handler parses its own flags, prints through io.say and io.warn
 * in the command's output format, and returns the exit code. Writes change the state data
 * directly: package enable states, settings maps, the resumed activity, processes and files.
 */
internal object TvCommands {
    private val ENABLED_NAMES = listOf("default", "enabled", "disabled", "disabled-user", "disabled-until-used")
    private val KEYCODES = mapOf("KEYCODE_HOME" to 3, "KEYCODE_BACK" to 4, "KEYCODE_POWER" to 26, "KEYCODE_WAKEUP" to 224, "KEYCODE_SLEEP" to 223)

    /** Runs one TV command; null when the TV has no such command. */
    fun run(sh: Shell, argv: List<String>, io: Io): Int? {
        val tv = sh.tv
        val st = tv.state
        val a = argv.drop(1)
        if (argv[0] == "sleep") {
            sh.sleep(a.firstOrNull()?.toDoubleOrNull() ?: return usage(io, "sleep", "sleep DURATION"))
            return 0
        }
        if (argv[0] == "reboot") {
            tv.reboot()
            return 0
        }
        // Reading a streamed APK must not hold the state lock while the bytes arrive.
        if (argv[0] in listOf("pm", "cmd") && "-S" in a) return streamedInstall(st, a, io)
        return synchronized(st.lock) {
            when (argv[0]) {
                "getprop" -> getprop(st, a, io)
                "pm" -> pm(tv, a, io)
                "cmd" -> if (a.firstOrNull() == "package") pm(tv, a.drop(1), io) else {
                    // Only the package service is served under cmd. Any other service, including
                    // ones Android has such as activity or settings, gets the not-found message
                    // and exit 20 here.
                    io.warn("cmd: Can't find service: ${a.firstOrNull().orEmpty()}\n"); 20
                }
                "settings" -> settings(tv, a, io)
                "am" -> am(st, a, io)
                "input" -> input(st, a, io)
                "screencap" -> screencap(st, a, io)
                "ime" -> ime(st, a, io)
                "dumpsys" -> TvDumps.dumpsys(st, a, io)
                "cat" -> each(st, io, a, "cat") { p, n ->
                    if (n.isDir) "Is a directory" else { io.out.write(n.bytes!!); null }
                } ?: run { io.out.write(io.input.readBytes()); 0 }
                "sha256sum" -> each(st, io, a, "sha256sum") { p, n ->
                    if (n.isDir) "Is a directory" else { io.say("${TvState.sha256(n.bytes!!)}  $p\n"); null }
                } ?: run { io.say("${TvState.sha256(io.input.readBytes())}  -\n"); 0 }
                "stat" -> stat(st, a, io)
                "rm" -> rm(st, a, io)
                "mkdir" -> mkdir(st, a, io)
                "touch" -> touch(st, a, io)
                "ls" -> ls(st, a, io)
                "cp" -> cp(st, a, io)
                "df" -> df(st, a, io)
                "head", "tail" -> head(st, argv[0] == "tail", a, io)
                "grep" -> grep(a, io)
                "pgrep", "pkill" -> pgrep(st, argv[0] == "pkill", a, io)
                "ps" -> ps(st, a, io)
                else -> null
            }
        }
    }

    private fun usage(io: Io, cmd: String, text: String): Int {
        io.warn("usage: $text\n$cmd: Needs 1 argument\n")
        return 1
    }

    /** Runs [each] on every existing path named (flags dropped); null when no path was named. */
    private fun each(st: TvState, io: Io, a: List<String>, cmd: String, each: (String, FileNode) -> String?): Int? {
        val paths = a.filter { !it.startsWith("-") }
        if (paths.isEmpty()) return null
        var code = 0
        for (p in paths) {
            val n = st.node(p)
            val error = if (n == null) "No such file or directory" else each(p, n)
            if (error != null) { io.warn("$cmd: $p: $error\n"); code = 1 }
        }
        return code
    }

    // ---- getprop ----

    private fun getprop(st: TvState, a: List<String>, io: Io): Int {
        if (a.isEmpty()) {
            st.data.props.toSortedMap().forEach { (k, v) -> io.say("[$k]: [$v]\n") }
        } else {
            io.say((st.data.props[a[0]] ?: a.getOrElse(1) { "" }) + "\n")
        }
        return 0
    }

    // ---- package manager ----

    private fun pm(tv: StandInTv, a: List<String>, io: Io): Int {
        val st = tv.state
        val sub = a.firstOrNull() ?: return usage(io, "pm", "pm COMMAND")
        val rest = a.drop(1)
        val forUser = "--user" in rest
        // Options with a value ("--user 0", "-a ACTION", ...) and plain flags.
        val opts = HashMap<String, MutableList<String>>()
        val flags = HashSet<String>()
        val words = ArrayList<String>()
        var i = 0
        while (i < rest.size) {
            val w = rest[i]
            when {
                w in listOf("--user", "-a", "-c", "-n", "-i", "-S", "-d", "--install-reason") && i + 1 < rest.size ->
                    opts.getOrPut(w) { ArrayList() } += rest[++i]
                w.startsWith("-") && w.length > 1 -> if (w.startsWith("--")) flags += w else w.drop(1).forEach { flags += "-$it" }
                else -> words += w
            }
            i++
        }
        fun unknown(pkg: String): Int {
            io.warn("Exception occurred while executing '$sub':\njava.lang.IllegalArgumentException: Unknown package: $pkg\n")
            return 255
        }
        return when (sub) {
            "list" -> {
                if (words.firstOrNull() !in listOf("packages", "package")) { io.warn("Error: unknown list type '${words.firstOrNull()}'\n"); return 255 }
                val filter = words.getOrNull(1)
                st.data.packages.sortedBy { it.name }.filter { p ->
                    (p.installed || "-u" in flags) &&
                        (filter == null || filter in p.name) &&
                        ("-d" !in flags || !p.isEnabled) && ("-e" !in flags || p.isEnabled) &&
                        ("-s" !in flags || p.system) && ("-3" !in flags || !p.system)
                }.forEach { p -> io.say("package:" + (if ("-f" in flags) "${p.path}=" else "") + p.name + "\n") }
                0
            }
            "path" -> {
                val p = st.data.pkg(words.firstOrNull() ?: return usage(io, "pm", "pm path PACKAGE"))
                if (p == null || !p.installed) 1 else { io.say("package:${p.path}\n"); 0 }
            }
            "disable-user", "disable", "enable", "default-state", "disable-until-used" -> {
                val name = words.firstOrNull() ?: return usage(io, "pm", "pm $sub PACKAGE")
                val p = st.data.pkg(name) ?: return unknown(name)
                p.enabled = when (sub) {
                    "default-state" -> 0
                    "enable" -> 1
                    "disable" -> 2
                    "disable-user" -> 3
                    else -> 4
                }
                if (!p.isEnabled) stopped(st, name)
                io.say("Package $name new state: ${ENABLED_NAMES[p.enabled]}\n")
                0
            }
            "install" -> {
                val path = words.lastOrNull() ?: return usage(io, "pm", "pm install PATH")
                val apk = st.read(path) ?: run {
                    io.warn("Error: Can't open file: $path\n"); return 1
                }
                val result = st.install(apk, "-d" in flags)
                io.say(result + "\n")
                if (result == "Success") 0 else 1
            }
            "uninstall" -> {
                val name = words.firstOrNull() ?: return usage(io, "pm", "pm uninstall PACKAGE")
                val p = st.data.pkg(name)
                when {
                    p == null || (!p.installed) || (p.system && !forUser) -> { io.say("Failure [DELETE_FAILED_INTERNAL_ERROR]\n"); 1 }
                    else -> {
                        if (p.system) p.installed = false
                        else {
                            st.data.packages.remove(p)
                            st.remove(p.path.substringBeforeLast('/'))
                        }
                        stopped(st, name)
                        io.say("Success\n")
                        0
                    }
                }
            }
            "resolve-activity" -> {
                val cats = opts["-c"].orEmpty()
                val action = opts["-a"]?.firstOrNull()
                val flat = opts["-n"]?.firstOrNull()?.takeIf { st.activity(it)?.first?.live == true }?.let { c -> st.activity(c)!!.let { it.first.flat(it.second.name) } }
                    ?: if (action == TvState.MAIN && cats == listOf(TvState.HOME)) st.resolveHome()
                    else st.query(false, action, cats).let { found ->
                        when {
                            found.isEmpty() -> null
                            found.size == 1 || found[0].second.priority > found[1].second.priority -> found[0].first.flat(found[0].second.name)
                            else -> TvState.RESOLVER
                        }
                    }
                if (flat == null) io.say("No activity found\n")
                else {
                    val priority = st.activity(flat)?.second?.priority ?: 0
                    io.say("priority=$priority preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n$flat\n")
                }
                0
            }
            "query-activities", "query-services", "query-receivers" -> {
                val services = sub == "query-services"
                val kind = if (services) "Service" else if (sub == "query-receivers") "Receiver" else "Activity"
                val found = if (sub == "query-receivers") emptyList() else st.query(services, opts["-a"]?.firstOrNull(), opts["-c"].orEmpty())
                if (found.isEmpty()) io.say("No ${kind.lowercase().replace("y", "ie")}s found\n")
                else {
                    io.say("${found.size} ${kind.lowercase().replace("y", "ie")}s found:\n")
                    found.forEachIndexed { n, (p, c) ->
                        io.say("  $kind #$n:\n    priority=${c.priority} preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n    ${p.flat(c.name)}\n")
                    }
                }
                0
            }
            "set-home-activity" -> {
                val comp = words.firstOrNull() ?: return usage(io, "pm", "pm set-home-activity COMPONENT")
                val claimant = st.homeClaimants().firstOrNull { (p, c) -> st.same(p.flat(c.name), comp) }
                if (claimant == null) {
                    io.warn("Error: Failed to set default home activity $comp\n")
                    1
                } else {
                    st.data.home = claimant.first.flat(claimant.second.name)
                    io.say("Success\n")
                    0
                }
            }
            else -> { io.warn("Unknown command: $sub\n"); 255 }
        }
    }

    /** `cmd package install -S SIZE`: the APK comes on stdin, exactly SIZE bytes. */
    private fun streamedInstall(st: TvState, a: List<String>, io: Io): Int {
        val rest = if (a.firstOrNull() == "package") a.drop(1) else a
        val size = rest.getOrNull(rest.indexOf("-S") + 1)?.toLongOrNull()
        if (rest.firstOrNull() != "install" || size == null || size < 0 || size > Int.MAX_VALUE) {
            io.warn("Error: bad install size\n")
            return 255
        }
        val apk = io.input.readNBytes(size.toInt())
        val result = if (apk.size < size) "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse: stream ended after ${apk.size} of $size bytes]"
        else synchronized(st.lock) { st.install(apk, "-d" in rest) }
        io.say(result + "\n")
        return if (result == "Success") 0 else 1
    }

    /** A package stopped or gone: its processes end, and the screen falls back to home. */
    private fun stopped(st: TvState, pkg: String) {
        st.processes().filter { it.cmdline == pkg || it.cmdline.startsWith("$pkg:") }.forEach(st::kill)
        if (st.data.resumed?.substringBefore('/') == pkg) st.data.resumed = st.resolveHome()
    }

    // ---- settings ----

    private fun settings(tv: StandInTv, a0: List<String>, io: Io): Int {
        val a = if (a0.firstOrNull() == "--user") a0.drop(2) else a0
        val verb = a.getOrNull(0)
        val ns = a.getOrNull(1)
        if (verb == null || ns == null) return usage(io, "settings", "settings [--user N] get|put|delete|list NAMESPACE [KEY [VALUE]]")
        if (ns !in listOf("system", "secure", "global")) {
            io.warn("Invalid namespace '$ns'\n")
            return 255
        }
        val map = tv.state.data.settings(ns)
        val key = a.getOrNull(2)
        when (verb) {
            "list" -> map.toSortedMap().forEach { (k, v) -> io.say("$k=$v\n") }
            "get" -> io.say((map[key ?: return usage(io, "settings", "settings get NAMESPACE KEY")] ?: "null") + "\n")
            "put" -> {
                val value = a.getOrNull(3) ?: return usage(io, "settings", "settings put NAMESPACE KEY VALUE")
                map[key!!] = value
                if (ns == "global" && key == "adb_enabled" && value == "0") tv.adbOff()
            }
            "delete" -> io.say("Deleted ${if (map.remove(key ?: return usage(io, "settings", "settings delete NAMESPACE KEY")) != null) 1 else 0} rows\n")
            else -> { io.warn("Invalid command: $verb\n"); return 255 }
        }
        return 0
    }

    // ---- activity manager, input, screen ----

    private fun am(st: TvState, a: List<String>, io: Io): Int {
        val sub = a.firstOrNull() ?: return usage(io, "am", "am COMMAND")
        var action: String? = null
        var cmp: String? = null
        val cats = ArrayList<String>()
        val extras = ArrayList<String>()
        var wait = false
        var foreground = false
        var i = 1
        while (i < a.size) {
            when (val w = a[i]) {
                "-W" -> wait = true
                "-S" -> Unit
                "--receiver-foreground" -> foreground = true
                "-a" -> action = a.getOrNull(++i)
                "-c" -> a.getOrNull(++i)?.let { cats += it }
                "-n" -> cmp = a.getOrNull(++i)
                "--user" -> i++
                else -> if (w.startsWith("--e") && i + 2 < a.size) { extras += "${a[i + 1]}=${a[i + 2]}"; i += 2 }
                else if (sub == "force-stop" || sub == "kill") cmp = w
            }
            i++
        }
        val intent = listOfNotNull(
            action?.let { "act=$it" }, cats.takeIf { it.isNotEmpty() }?.let { "cat=[${it.joinToString(",")}]" },
            "flg=0x10000000".takeIf { foreground }, cmp?.let { "cmp=$it" }, "(has extras)".takeIf { extras.isNotEmpty() },
        ).joinToString(" ")
        return when (sub) {
            "start" -> {
                val target = when {
                    cmp != null -> st.activity(cmp)?.takeIf { it.first.live }?.let { it.first.flat(it.second.name) }
                    action == TvState.MAIN && cats.contains(TvState.HOME) -> st.resolveHome()
                    else -> st.query(false, action, cats).firstOrNull()?.let { it.first.flat(it.second.name) }
                }
                io.say("Starting: Intent { $intent }\n")
                if (target == null) {
                    if (cmp != null && st.activity(cmp) == null) {
                        io.warn("Error type 3\nError: Activity class {${cmp.substringBefore('/')}/${st.data.pkg(cmp.substringBefore('/'))?.fullClass(cmp.substringAfter('/')) ?: cmp.substringAfter('/')}} does not exist.\n")
                    } else io.warn("Error: Activity not started, unable to resolve Intent { $intent }\n")
                    return 1
                }
                val pkg = target.substringBefore('/')
                val state = when {
                    st.data.resumed == target -> "HOT"
                    st.processes().any { it.cmdline == pkg } -> "WARM"
                    else -> "COLD"
                }
                if (state == "HOT") io.say("Warning: Activity not started, intent has been delivered to currently running top-most instance.\n")
                st.data.resumed = target
                st.data.dream = null
                st.startProcess(pkg)
                // TotalTime and WaitTime are always 0 here, whereas Android's `am start -W`
                // reports the measured launch times.
                if (wait) io.say("Status: ok\nLaunchState: $state\nActivity: $target\nTotalTime: 0\nWaitTime: 0\nComplete\n")
                0
            }
            "force-stop", "kill" -> { cmp?.let { stopped(st, it) }; 0 }
            "broadcast" -> {
                // The broadcast is only recorded as text in st.data.broadcasts and always reports
                // result=0. No receiver runs, unlike Android, which delivers it to the matching
                // receivers.
                st.data.broadcasts += (listOf(intent.removeSuffix(" (has extras)")) + extras).joinToString(" ")
                io.say("Broadcasting: Intent { $intent }\nBroadcast completed: result=0\n")
                0
            }
            else -> { io.warn("Error: Unknown command: $sub\n"); 255 }
        }
    }

    private fun input(st: TvState, a: List<String>, io: Io): Int {
        if (a.firstOrNull() != "keyevent" || a.size < 2) {
            io.warn("Error: Unknown command: ${a.firstOrNull().orEmpty()}\n")
            return 1
        }
        for (k in a.drop(1).filter { !it.startsWith("--") }) {
            // Only numbers and the five names in KEYCODES are accepted, where Android's input tool
            // knows every KEYCODE_ name. Of these, only code 3 (home) changes the screen; the
            // others are just recorded in keyEvents.
            val code = k.toIntOrNull() ?: KEYCODES[k] ?: run { io.warn("Error: Unknown keycode: $k\n"); return 1 }
            st.data.keyEvents += code
            if (code == 3) {
                st.data.resumed = st.resolveHome()
                st.data.dream = null
                st.data.resumed?.let { st.startProcess(it.substringBefore('/')) }
            }
        }
        return 0
    }

    /** A PNG of the screen: the resumed activity's colour, with a band for a screensaver. */
    private fun screencap(st: TvState, a: List<String>, io: Io): Int {
        val file = a.lastOrNull { !it.startsWith("-") }
        // The screen is a fixed 320x180 image in one colour taken from the hash of the resumed
        // component, not the display's real size or contents.
        val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        val base = (st.data.resumed ?: "").hashCode() and 0xffffff
        for (y in 0 until 180) for (x in 0 until 320) {
            img.setRGB(x, y, if (st.data.dream != null && y in 80..100) 0xffffff else base)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        // Without a file name, PNG bytes go to stdout. Android's screencap writes raw pixel data
        // there unless -p is given.
        if (file == null) { io.out.write(png); return 0 }
        if (!st.writable(file)) { io.warn("Error opening file: $file (Permission denied)\n"); return 1 }
        st.put(file, png, 438)
        return 0
    }

    private fun ime(st: TvState, a: List<String>, io: Io): Int {
        if (a.firstOrNull() != "list") { io.warn("Unknown command: ${a.firstOrNull().orEmpty()}\n"); return 255 }
        st.query(true, "android.view.InputMethod", emptyList()).forEach { (p, c) -> io.say(p.flat(c.name) + "\n") }
        return 0
    }

    // ---- files ----

    private fun stat(st: TvState, a: List<String>, io: Io): Int {
        val fmt = a.getOrNull(a.indexOf("-c") + 1)?.takeIf { "-c" in a }
        var code = 0
        for (p in a.filterIndexed { i, w -> !w.startsWith("-") && (fmt == null || i != a.indexOf("-c") + 1) }) {
            val n = st.node(p)
            if (n == null) { io.warn("stat: cannot stat '$p': No such file or directory\n"); code = 1; continue }
            val size = (n.bytes?.size ?: 4096).toString()
            io.say(
                (fmt ?: "  File: %n\n  Size: %s\n")
                    .replace("%s", size).replace("%n", p).replace("%Y", n.mtimeSec.toString())
                    .replace("%a", Integer.toOctalString(n.mode)).replace("%F", if (n.isDir) "directory" else "regular file") +
                    (if (fmt != null) "\n" else ""),
            )
        }
        return code
    }

    private fun rm(st: TvState, a: List<String>, io: Io): Int {
        val flags = a.filter { it.startsWith("-") }.joinToString("")
        val force = 'f' in flags
        val recursive = 'r' in flags || 'R' in flags
        var code = 0
        for (p in a.filter { !it.startsWith("-") }) {
            val n = st.node(p)
            val error = when {
                n == null -> if (force) null else "No such file or directory"
                n.isDir && !recursive -> "Is a directory"
                !st.writable(p) -> "Permission denied"
                else -> { st.remove(p); null }
            }
            if (error != null) { io.warn("rm: $p: $error\n"); code = 1 }
        }
        return code
    }

    private fun mkdir(st: TvState, a: List<String>, io: Io): Int {
        val parents = "-p" in a
        var code = 0
        for (p in a.filterIndexed { i, w -> !w.startsWith("-") && a.getOrNull(i - 1) != "-m" }) {
            val error = when {
                st.isDir(p) -> if (parents) null else "File exists"
                st.node(p) != null -> "File exists"
                !st.writable(p) -> "Permission denied"
                !parents && !st.isDir(st.norm("$p/..")) -> "No such file or directory"
                else -> { st.mkdirs(p); null }
            }
            if (error != null) { io.warn("mkdir: '$p': $error\n"); code = 1 }
        }
        return code
    }

    private fun touch(st: TvState, a: List<String>, io: Io): Int {
        var code = 0
        for (p in a.filter { !it.startsWith("-") }) {
            val n = st.node(p)
            when {
                !st.writable(p) -> { io.warn("touch: '$p': Permission denied\n"); code = 1 }
                !st.isDir(st.norm("$p/..")) -> { io.warn("touch: '$p': No such file or directory\n"); code = 1 }
                n == null -> st.put(p, ByteArray(0), 438)
                else -> n.mtimeSec = TvState.nowSec()
            }
        }
        return code
    }

    private fun ls(st: TvState, a: List<String>, io: Io): Int {
        val long = a.any { it.startsWith("-") && 'l' in it }
        val paths = a.filter { !it.startsWith("-") }.ifEmpty { listOf("/") }
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Owner and group are always shell shell and the link count is always 1, where toybox `ls
        // -l` shows each file's real owner, group and links.
        fun line(name: String, n: FileNode) = if (!long) "$name\n" else
            "%s%s 1 shell shell %d %s %s\n".format(
                if (n.isDir) "d" else "-",
                (8 downTo 0).joinToString("") { b -> if (n.mode shr b and 1 == 1) "rwx"[(8 - b) % 3].toString() else "-" },
                n.bytes?.size ?: 4096, date.format(Date(n.mtimeSec * 1000)), name,
            )
        var code = 0
        for (p in paths) {
            val n = st.node(p)
            when {
                n == null -> { io.warn("ls: $p: No such file or directory\n"); code = 1 }
                !n.isDir -> io.say(line(p, n))
                else -> {
                    val kids = st.list(p).sorted().map { it to st.node("$p/$it")!! }
                    if (long) io.say("total ${kids.sumOf { (it.second.bytes?.size ?: 4096) / 1024 + 1 }}\n")
                    kids.forEach { (name, k) -> io.say(line(name, k)) }
                }
            }
        }
        return code
    }

    private fun cp(st: TvState, a: List<String>, io: Io): Int {
        val paths = a.filter { !it.startsWith("-") }
        if (paths.size != 2) return usage(io, "cp", "cp SOURCE DEST")
        val src = st.node(paths[0])
        val dest = if (st.isDir(paths[1])) "${paths[1]}/${paths[0].substringAfterLast('/')}" else paths[1]
        val error = when {
            src == null -> "${paths[0]}: No such file or directory"
            src.isDir -> "${paths[0]}: Is a directory"
            !st.writable(dest) -> "$dest: Permission denied"
            !st.isDir(st.norm("$dest/..")) -> "$dest: No such file or directory"
            else -> { st.put(dest, src.bytes!!.copyOf(), src.mode); null }
        }
        if (error != null) { io.warn("cp: $error\n"); return 1 }
        return 0
    }

    /** The read-only system image (full), /data and shared storage over it, sized from the state. */
    private fun df(st: TvState, a: List<String>, io: Io): Int {
        class Mount(val dev: String, val path: String, val total: Long, val used: Long, val free: Long)
        val system = st.systemKb()
        val mounts = listOf(
            Mount("/dev/block/dm-0", "/", system, system, 0L),
            Mount("/dev/block/dm-5", "/data", st.data.dataTotalKb, st.dataUsedKb(), st.dataFreeKb()),
            Mount("/dev/fuse", "/storage/emulated", st.data.dataTotalKb, st.dataUsedKb(), st.dataFreeKb()),
        )
        val paths = a.filter { !it.startsWith("-") }
        val rows = if (paths.isEmpty()) mounts else paths.map { p ->
            val q = st.norm(p).replace(Regex("^/sdcard"), "/storage/emulated")
            if (st.node(p) == null) { io.warn("df: $p: No such file or directory\n"); return 1 }
            mounts.last { q == it.path || q.startsWith(it.path.removeSuffix("/") + "/") }
        }
        io.say("Filesystem       1K-blocks    Used Available Use% Mounted on\n")
        rows.forEach { m ->
            io.say("%-16s %9d %7d %9d %3d%% %s\n".format(m.dev, m.total, m.used, m.free, if (m.total > 0) m.used * 100 / m.total else 0, m.path))
        }
        return 0
    }

    /** head/tail: the first (last) N lines of a file or stdin. */
    private fun head(st: TvState, tail: Boolean, a: List<String>, io: Io): Int {
        var n = 10
        val files = ArrayList<String>()
        var i = 0
        while (i < a.size) {
            val w = a[i]
            when {
                w == "-n" -> n = a.getOrNull(++i)?.toIntOrNull() ?: return usage(io, "head", "head|tail [-n N] [FILE]")
                w.startsWith("-") && w.drop(1).toIntOrNull() != null -> n = w.drop(1).toInt()
                else -> files += w
            }
            i++
        }
        // Only the first file operand is read and any others are ignored, while head and tail on
        // Android print every named file, each under a header.
        val text = if (files.isEmpty()) io.input.readBytes() else st.read(files[0]) ?: run {
            io.warn("${if (tail) "tail" else "head"}: ${files[0]}: No such file or directory\n"); return 1
        }
        val lines = text.toString(Charsets.UTF_8).split('\n').map { "$it\n" }.toMutableList()
        lines[lines.size - 1] = lines.last().dropLast(1)
        if (lines.last().isEmpty()) lines.removeAt(lines.size - 1)
        io.say((if (tail) lines.takeLast(n) else lines.take(n)).joinToString(""))
        return 0
    }

    /** grep with -E, -F, -o, -v, -i, -q, -c and -e; basic patterns are turned into extended ones. */
    private fun grep(a: List<String>, io: Io): Int {
        val patterns = ArrayList<String>()
        val flags = HashSet<Char>()
        val rest = ArrayList<String>()
        var i = 0
        while (i < a.size) {
            val w = a[i]
            when {
                w == "-e" -> patterns += a.getOrNull(++i) ?: return usage(io, "grep", "grep [-EFiovqc] PATTERN")
                w.startsWith("-") && w.length > 1 -> w.drop(1).forEach { flags += it }
                else -> rest += w
            }
            i++
        }
        if (patterns.isEmpty()) patterns += rest.removeFirstOrNull() ?: return usage(io, "grep", "grep [-EFiovqc] PATTERN")
        val options = if ('i' in flags) setOf(RegexOption.IGNORE_CASE) else emptySet()
        val res = patterns.map {
            Regex(if ('F' in flags) Regex.escape(it) else posix(it, 'E' in flags), options)
        }
        // Input always comes from stdin. Operands after the pattern are ignored, unlike toybox
        // grep, which searches named files. Flags outside the documented set are collected but
        // change nothing.
        val text = io.input.readBytes().toString(Charsets.UTF_8)
        var count = 0
        val out = StringBuilder()
        for (line in text.removeSuffix("\n").split('\n')) {
            if (text.isEmpty()) break
            val hit = res.any { it.containsMatchIn(line) } != ('v' in flags)
            if (!hit) continue
            count++
            when {
                'o' in flags && 'v' !in flags -> res.flatMap { r -> r.findAll(line).map { it.range.first to it.value } }
                    .filter { it.second.isNotEmpty() }.sortedBy { it.first }.forEach { out.append(it.second).append('\n') }
                else -> out.append(line).append('\n')
            }
        }
        if ('c' in flags) io.say("$count\n") else if ('q' !in flags) io.say(out.toString())
        return if (count > 0) 0 else 1
    }

    /** A POSIX basic or extended regex as a Java one. */
    private fun posix(p: String, extended: Boolean): String {
        val classes = mapOf("digit" to "\\d", "alpha" to "\\p{Alpha}", "alnum" to "\\p{Alnum}", "space" to "\\s",
            "upper" to "\\p{Upper}", "lower" to "\\p{Lower}", "xdigit" to "\\p{XDigit}")
        var s = Regex("\\[:(\\w+):]").replace(p) { classes[it.groupValues[1]] ?: it.value }
        if (extended) return s
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\\' && i + 1 < s.length && s[i + 1] in "(){}|+?" -> { sb.append(s[i + 1]); i++ }
                c == '\\' && i + 1 < s.length -> { sb.append(c).append(s[i + 1]); i++ }
                c in "(){}|+?" -> sb.append('\\').append(c)
                else -> sb.append(c)
            }
            i++
        }
        s = sb.toString()
        return s
    }

    /** pgrep/pkill: -f matches the whole command line, else the process name; -x matches it whole. */
    private fun pgrep(st: TvState, kill: Boolean, a: List<String>, io: Io): Int {
        val flags = a.filter { it.startsWith("-") }.joinToString("")
        val pattern = a.lastOrNull { !it.startsWith("-") } ?: return usage(io, if (kill) "pkill" else "pgrep", "pgrep [-flx] PATTERN")
        val re = Regex(posix(pattern, true))
        val self = Thread.currentThread()
        val found = st.processes().filter { p ->
            val subject = if ('f' in flags) p.cmdline else p.cmdline.substringBefore(' ').substringAfterLast('/')
            p.thread !== self && (if ('x' in flags) re.matches(subject) else re.containsMatchIn(subject))
        }
        found.forEach { p -> if (kill) st.kill(p) else io.say(if ('l' in flags) "${p.pid} ${p.cmdline.substringBefore(' ')}\n" else "${p.pid}\n") }
        return if (found.isEmpty()) 1 else 0
    }

    private fun ps(st: TvState, a: List<String>, io: Io): Int {
        // The default columns are only PID and NAME, while toybox ps prints USER, PID, PPID, VSZ,
        // RSS, WCHAN, ADDR, S and NAME by default.
        val fields = a.getOrNull(a.indexOf("-o") + 1)?.takeIf { "-o" in a }?.split(',') ?: listOf("PID", "NAME")
        io.say(fields.joinToString(" ") + "\n")
        for (p in st.processes()) {
            io.say(fields.joinToString(" ") { f ->
                when (f.uppercase()) {
                    "PID" -> p.pid.toString()
                    "ARGS", "CMDLINE", "COMMAND" -> p.cmdline
                    "USER" -> if (p.pid < 1000) "root" else "shell"
                    else -> p.cmdline.substringBefore(' ').substringAfterLast('/')
                }
            } + "\n")
        }
        return 0
    }
}

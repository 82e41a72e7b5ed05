package tv.garverio.core.probe

import java.security.SecureRandom
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Component
import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.HdmiSource
import tv.garverio.core.model.HomeResolution
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.SHA256_RE
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.SettingsNs
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.session.ExecResult
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.RetryClass
import tv.garverio.core.session.TvSession
import tv.garverio.core.store.Clock
import tv.garverio.core.store.SnapshotCodec

/**
 * Prober over a TvSession. Script output is split at marker lines so a parse
 * failure names the exact section, and output over its byte cap is refused
 * rather than parsed truncated.
 */
class AdbProber(
    private val clock: Clock,
    private val signed: Set<PackageName> = SIGNED_PACKAGES,
    /** Installed APK sha256 → signer sha256, for APKs whose signer is already known. */
    private val known: Map<Sha256, Sha256> = emptyMap(),
) : Prober, LaunchableApps, SavedWifiOwners {
    /** Packages a launcher can start. */
    override suspend fun launchable(session: TvSession): Set<PackageName> {
        val out = run(session, ProbeScripts.LAUNCHABLE, ProbeStage.LAUNCHER, 256 * 1024).stdout
        val s = sections(ProbeStage.LAUNCHER, out, listOf("launcher"))
        // Lines before the marker and lines after it are parsed separately, and the two sets are
        // joined.
        return LaunchableParser.parse(s.getValue("").asSequence()) +
            LaunchableParser.parse(s.getValue("launcher").asSequence())
    }

    override suspend fun savedWifi(session: TvSession): SavedWifi =
        WifiOwnersParser.parse(lines(run(session, ProbeScripts.WIFI_OWNERS, ProbeStage.LAUNCHER, 256 * 1024).stdout))

    /**
     * sha256 of a package's signing certificate. Failures return null rather
     * than throwing.
     */
    private suspend fun signerOf(session: TvSession, pkg: PackageName): Sha256? {
        // With no known hashes the hash lookup is skipped, saving a round trip.
        if (known.isNotEmpty()) {
            // A known APK hash maps straight to its signer; a failed lookup
            // falls through to copying the APK
            val installed = try {
                installedSha256(session, pkg)
            } catch (_: AdbException) {
                null
            } catch (_: ProbeException) {
                null
            }
            // An installed hash missing from the map falls through to copying the APK.
            installed?.let { known[it] }?.let { return it }
        }
        // A fresh token per call keeps two signer checks from sharing a staging file.
        val tmp = ProbeScripts.signerPath(token())
        return try {
            val copied = run(
                session, ProbeScripts.copyApk(pkg, tmp, SIGNER_APK_CAP), ProbeStage.LAUNCHER, 16 * 1024,
                timeoutMs = 60000, retry = RetryClass.IDEMPOTENT_WRITE,
            )
            // A failed copy returns null without attempting a pull.
            if (copied.exit != 0) return null
            val apk = pullOrNull(session, tmp, SIGNER_APK_CAP) ?: return null
            ApkSigners.signerSha256(apk)
        } catch (_: AdbException) {
            // an unknowable signer is an outcome, not a crash
            null
        } catch (_: ProbeException) {
            null
        } finally {
            // Cleanup runs even when cancelled; its errors are ignored
            withContext(NonCancellable) { bestEffort(session, ProbeScripts.signerCleanup(tmp)) }
        }
    }

    /** 16 hex digits from a SecureRandom. */
    private fun token(): String {
        // 8 bytes give 16 hex digits; "%02x" formats a negative byte unsigned, so -1 becomes "ff".
        val b = ByteArray(8).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    override suspend fun homeFocus(session: TvSession): Component? =
        ResumedActivityParser.parse(lines(run(session, ProbeScripts.HOME_FOCUS, ProbeStage.HOME, 64 * 1024).stdout))

    /** Refused unless the bytes are a real PNG. */
    override suspend fun screenshot(session: TvSession): ByteArray? {
        // The capture file is removed afterwards even when cancelled
        return try {
            // The PNG check runs after cleanup, on whatever the pull returned; fewer than 8 bytes
            // or any other header gives null.
            val r = run(
                session, ProbeScripts.SCREENSHOT, ProbeStage.DONE, 16 * 1024,
                timeoutMs = 15000, retry = RetryClass.IDEMPOTENT_WRITE,
            )
            if (r.exit != 0) return null
            pullOrNull(session, ProbeScripts.screenPath, SCREENSHOT_CAP)
        } finally {
            withContext(NonCancellable) { bestEffort(session, ProbeScripts.SCREENSHOT_CLEANUP) }
        }?.takeIf { it.size >= 8 && it.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE) }
    }

    override suspend fun fileSha256(session: TvSession, path: RemotePath): Sha256? =
        firstHash(run(session, ProbeScripts.fileSha256(path), ProbeStage.LAUNCHER, 4096))

    override suspend fun installedSha256(session: TvSession, pkg: PackageName): Sha256? =
        firstHash(run(session, ProbeScripts.installedSha256(pkg), ProbeStage.LAUNCHER, 4096))

    private fun firstHash(r: ExecResult): Sha256? {
        if (r.exit != 0) return null
        // Only the text before the first space is kept and it is lowercased; empty output fails
        // the regex and gives null.
        val hex = r.stdout.trim().substringBefore(' ').lowercase()
        return if (SHA256_RE.matches(hex)) Sha256(hex) else null
    }

    override suspend fun freeDataMb(session: TvSession): Int {
        val r = run(session, ProbeScripts.FREE_DATA, ProbeStage.FACTS, 16 * 1024)
        // Last row mounted on /data; its fourth column holds the available kilobytes
        val line = lines(r.stdout)
            .map { it.trim().split(Regex("\\s+")) }
            .lastOrNull { it.size >= 6 && it.last() == "/data" }
            ?: throw ProbeException(ProbeStage.FACTS, "df printed no /data row")
        // df reports Available in kilobytes, so 2097152 becomes 2048 MB; a negative value clamps
        // to 0 and anything past Int range clamps to Int.MAX_VALUE.
        return ((line[3].toLongOrNull()
            ?: throw ProbeException(ProbeStage.FACTS, "df Available is not a number: ${line[3]}"))
            / 1024).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    override suspend fun installRefusal(session: TvSession, noopApk: BlobRef): Boolean {
        // This runs outside the try, so if it fails nothing has been pushed and there is nothing
        // to uninstall.
        run(session, ProbeScripts.MKDIR_TMP, ProbeStage.LAUNCHER, 4096, retry = RetryClass.IDEMPOTENT_WRITE)
        // Assumed installed until an install result says otherwise, so an
        // interrupted push or install is still cleaned up
        var mayBeInstalled = true
        try {
            session.push(noopApk, ProbeScripts.noopPath)
            val r = run(
                session, ProbeScripts.NOOP_INSTALL, ProbeStage.LAUNCHER, 16 * 1024,
                timeoutMs = 120000, retry = RetryClass.IDEMPOTENT_WRITE,
            )
            val text = "${r.stdout}\n${r.stderr}"
            // An install counts only on exit 0 with "Success" in stdout or stderr; any other
            // result is read as a refusal.
            return if (r.exit == 0 && text.contains("Success")) {
                // Installed: the device does not refuse. Uninstall now, and keep
                // the cleanup armed unless the removal is confirmed
                val u = run(
                    session, ProbeScripts.NOOP_UNINSTALL, ProbeStage.LAUNCHER, 16 * 1024,
                    timeoutMs = 60000, retry = RetryClass.IDEMPOTENT_WRITE,
                )
                val removed = u.exit == 0 && "${u.stdout}\n${u.stderr}".contains("Success")
                // The uninstall counts as done only on exit 0 with "Success" printed; otherwise
                // finally tries once more.
                mayBeInstalled = !removed
                false
            } else {
                // Refused: nothing was installed, but running out of space is
                // not a refusal
                mayBeInstalled = false
                // The flag is already cleared, so a storage failure skips the uninstall in finally
                // and surfaces as NotEnoughSpace instead of as a refusal.
                if (text.contains("INSUFFICIENT_STORAGE")) throw AdbException(AdbError.Device.NotEnoughSpace)
                true
            }
        } finally {
            // This runs whether the body returned, threw or was cancelled.
            withContext(NonCancellable) {
                if (mayBeInstalled) {
                    bestEffort(session, ProbeScripts.NOOP_UNINSTALL)
                }
            }
        }
    }

    /** Cleanup that must not fail the probe: transport and probe errors are ignored. */
    suspend fun bestEffort(session: TvSession, line: ShellLine, timeoutMs: Long = 10000) {
            try {
                // This calls exec directly, so output over the 4 KiB cap is not an error here as
                // it would be in run.
                session.exec(line, ExecSpec(
                    timeoutMs, timeoutMs, 4 * 1024, retry = RetryClass.IDEMPOTENT_WRITE,
                ))
            } catch (_: AdbException) {
        } catch (_: ProbeException) {
        }
    }

    override suspend fun watchdogAlive(session: TvSession, token: String): Boolean {
        // Exit 0 prints pids, exit 1 means none; anything else falls back to
        // searching the process list for the watchdog's name
        val r = run(session, ProbeScripts.watchdogAlive(token), ProbeStage.HOME, 16 * 1024)
        return when {
            // Exit 0 counts only if some line is a 1 to 7 digit pid, so exit 0 with no such line
            // gives false.
            r.exit == 0 -> r.stdout.lines().any { it.trim().matches(Regex("\\d{1,7}")) }
            r.exit == 1 -> false
            else -> run(session, ProbeScripts.PS_ARGS, ProbeStage.HOME, 1024 * 1024)
                .stdout
                .lines()
                .any { it.contains("cleanyourtv-rollback-$token") }
        }
    }

    /** The kernel's boot_id, which changes on every reboot. */
    override suspend fun bootId(session: TvSession): String {
        val id = run(session, ProbeScripts.BOOT_ID, ProbeStage.FACTS, 4 * 1024).stdout.trim()
        // A UUID or nothing: a truncated read fails loudly
        if (!BOOT_ID_RE.matches(id)) throw ProbeException(ProbeStage.FACTS, "boot_id is not a UUID")
        return id
    }

    /** The file's bytes, or null when the pull exits non-zero or breaks the protocol. */
    private suspend fun pullOrNull(session: TvSession, path: RemotePath, cap: Long): ByteArray? = try {
        session.pull(path, cap)
    } catch (e: AdbException) {
        // Only a non-zero exit or a protocol break becomes null; timeouts and other transport
        // errors still propagate.
        if (e.error !is AdbError.NonZeroExit && e.error !is AdbError.Transport.Protocol) throw e
        null
    }

    private suspend fun run(
        session: TvSession, line: ShellLine, stage: ProbeStage, cap: Int,
        timeoutMs: Long = 30_000,
        retry: RetryClass = RetryClass.IDEMPOTENT_READ,
    ): ExecResult {
        val r = session.exec(line, ExecSpec(timeoutMs, timeoutMs, cap, retry = retry))
        // Output over the cap is refused even on exit 0, so no parser ever sees a cut-off listing.
        if (r.truncated) throw ProbeException(stage, "output over $cap bytes")
        return r
    }

    /** Output split on '\n', without the empty piece after a final newline. */
    private fun lines(s: String): Sequence<String> {
        var parts = s.split('\n')
        if (s.endsWith('\n')) {
            // "a\nb\n" gives a and b, while "" gives one empty line.
            parts = parts.dropLast(1)
        }
        return parts.asSequence()
    }

    /** Splits script output at `@@cyt@@ <name>` marker lines; lines before the
     * first marker go under "". Unknown or repeated markers and missing
     * sections are refused. */
    internal fun sections(stage: ProbeStage, stdout: String, expected: List<String>): Map<String, List<String>> {
        val out = LinkedHashMap<String, MutableList<String>>()
        var cur = ""
        out[cur] = ArrayList()
        for (l in lines(stdout)) {
            // Markers are matched after a trailing CR is stripped, and the stored lines are
            // stripped the same way.
            val t = l.removeSuffix("\r")
            if (t.startsWith("@@cyt@@ ")) {
                val name = t.removePrefix("@@cyt@@ ")
                // A marker whose name is unexpected or already seen fails the whole split, even
                // when everything else parsed.
                if (name !in expected || out.containsKey(name)) {
                    throw ProbeException(stage, "unexpected section marker $name")
                }
                cur = name
                out[cur] = ArrayList()
                continue
            }
            out.getValue(cur).add(t)
        }
        // "" is created up front, so only named sections can be missing.
        val missing = expected - out.keys
        if (missing.isNotEmpty()) {
            throw ProbeException(stage, "the script stopped before ${missing.joinToString()}")
        }
        return out
    }

    /** Refused, not parsed: a failed listing must not look like an empty one. */
    private fun check(r: ExecResult, stage: ProbeStage) {
        if (r.exit != 0) throw ProbeException(stage, "exit ${r.exit}: ${r.stderr.take(200)}")
    }

    override suspend fun homeNow(session: TvSession): HomeResolution {
        val out = run(session, ProbeScripts.HOME, ProbeStage.HOME, 64 * 1024).stdout
        // Without a usable resolved section, ask for it in a separate round trip
        val s = try {
            sections(ProbeStage.HOME, out, listOf("resolved"))
        } catch (_: ProbeException) {
            val resolved = run(session, ProbeScripts.HOME_RESOLVED, ProbeStage.HOME, 64 * 1024).stdout
            mapOf(
                "" to lines(out).toList(),
                "resolved" to lines(resolved).toList(),
            )
        }
        return HomeResolution(
            HomeParser.parseResolved(s.getValue("resolved").asSequence()),
            HomeParser.parse(s.getValue("").asSequence()),
        )
    }

    /**
     * Stages are reported in the order FACTS, PACKAGES, HOME, INPUTS, SETTINGS, LAUNCHER, DONE,
     * and any probe error stops the snapshot.
     */
    override suspend fun snapshot(session: TvSession, reason: SnapshotReason, onStage: (ProbeStage) -> Unit): Snapshot {
        onStage(ProbeStage.FACTS)
        val facts = facts(session)

        onStage(ProbeStage.PACKAGES)
        val packagesOut = run(session, ProbeScripts.PACKAGES, ProbeStage.PACKAGES, 4 * 1024 * 1024)
        check(packagesOut, ProbeStage.PACKAGES)
        val disabledOut = run(session, ProbeScripts.DISABLED, ProbeStage.PACKAGES, 4 * 1024 * 1024)
        check(disabledOut, ProbeStage.PACKAGES)
        // This exit status is not checked; a failed dump leaves info empty, and each package then
        // relies on the listing and its path.
        val flagsOut = run(session, ProbeScripts.PACKAGE_FLAGS, ProbeStage.PACKAGES, 4 * 1024 * 1024)
        val all = PackagesParser.parse(lines(packagesOut.stdout))
        val off = PackagesParser.parse(lines(disabledOut.stdout)).map { it.name }.toSet()
        val info = DumpsysPackageParser.parse(lines(flagsOut.stdout))

        onStage(ProbeStage.HOME)
        val home = homeNow(session)

        onStage(ProbeStage.INPUTS)
        val inputsOut = run(session, ProbeScripts.INPUTS, ProbeStage.INPUTS, 1024 * 1024)
        val s = sections(ProbeStage.INPUTS, inputsOut.stdout, listOf("hdmi"))
        val tif = TvInputParser.parse(s.getValue("").asSequence())
        val cec = HdmiControlParser.parse(s.getValue("hdmi").asSequence())

        onStage(ProbeStage.SETTINGS)
        val settingsOut = run(session, ProbeScripts.SETTINGS, ProbeStage.SETTINGS, 4 * 1024 * 1024)
        val secSplit = sections(ProbeStage.SETTINGS, settingsOut.stdout, listOf("global"))
        val tables = mapOf(
            SettingsNs.SECURE to SettingsListParser.parse(secSplit.getValue("").asSequence()),
            SettingsNs.GLOBAL to SettingsListParser.parse(secSplit.getValue("global").asSequence()),
        )
        // Every key whose namespace was read gets an entry, and keys absent from the table map to
        // null.
        val settings = SettingKey.entries
            .filter { it.ns in tables }
            .associateWith { tables.getValue(it.ns)[it.key] }

        // Components that fail to parse are dropped
        val secure = tables.getValue(SettingsNs.SECURE)
        val ime = secure["default_input_method"]?.let { component(it) }
        // The setting is a comma-separated list, and each entry is trimmed before parsing.
        val screensaver = secure["screensaver_components"]
            ?.split(',')
            ?.mapNotNull { component(it.trim()) }
            .orEmpty()

        onStage(ProbeStage.LAUNCHER)
        val overlay = pullOrNull(session, ProbeScripts.overlayConfig, OVERLAY_CAP)

        // Only signed packages that are installed get a signer check
        val signedPkgs = signed.filter { p -> all.any { it.name == p.value } }
        val signers = signedPkgs.associateWith { signerOf(session, it) }

        val tvInputPkgs = tif.map { it.pkg }.toSet()
        val packages = buildMap<PackageName, PackageState> {
            for (row in all) {
                // Rows whose name packageName rejects are left out of the map.
                val name = PackageName(packageName(row.name) ?: continue)
                // Without a dumpsys entry, versionCode is 0, persistent is false and
                // systemPartition comes from the path alone.
                val here = info[row.name]
                // The listing's path wins, and the dumpsys codePath is used only when the listing
                // has none.
                val path = row.path ?: here?.codePath
                val listedDisabled = row.name in off
                put(
                    name,
                    PackageState(
                        enabledState(listedDisabled, here?.enabled),
                        // dumpsys flags win over a path prefix when present
                        system = here?.flags?.let { "SYSTEM" in it }
                            ?: (path != null && SYSTEM_PATHS.any { path.startsWith(it) }),
                        versionCode = here?.versionCode ?: 0,
                        signer = signers[name],
                        persistent = here?.flags?.contains("PERSISTENT") == true,
                        tvInput = name in tvInputPkgs,
                        label = null,
                        installedByUs = false,
                    ),
                )
            }
        }

        onStage(ProbeStage.DONE)
        val draft = Snapshot(
            tvId = session.tvId,
            takenAtMs = clock.nowMs(),
            reason = reason,
            facts = facts,
            packages = packages,
            home = home,
            settings = settings,
            ime = ime,
            screensaver = screensaver,
            launcherOverlay = overlay,
            hdmi = hdmiSources(tif, cec),
            contentHash = ZERO,
        )
        // The hash is computed while the draft's hash field holds ZERO, so the returned snapshot
        // differs from the draft only in that field.
        return draft.copy(contentHash = SnapshotCodec.hash(draft))
    }

    /** One round trip for the device facts. */
    override suspend fun facts(session: TvSession): DeviceFacts {
        val out = run(session, ProbeScripts.FACTS, ProbeStage.FACTS, 512 * 1024).stdout
        val s = sections(ProbeStage.FACTS, out, listOf("meminfo", "gms"))

        val props = GetpropParser.parse(s.getValue("").asSequence())
        fun p(k: String) = props[k]?.takeIf { it.isNotEmpty() }
            ?: throw ProbeException(ProbeStage.FACTS, "getprop has no $k")
        val id = session.identity

        // /proc/meminfo reports MemTotal in kB
        val memKb = s.getValue("meminfo").firstNotNullOfOrNull {
            // At most 12 digits keeps the value within Long; 2048000 kB becomes a ramMb of 2000.
            Regex("""^MemTotal:\s+(\d{1,12}) kB""").find(it)?.groupValues?.get(1)?.toLong()
        } ?: throw ProbeException(ProbeStage.FACTS, "no MemTotal in /proc/meminfo")

        // A missing or empty required prop fails the whole facts call, while abi and language fall
        // back to empty.
        return DeviceFacts(
            brand = p("ro.product.brand"),
            manufacturer = p("ro.product.manufacturer"),
            model = p("ro.product.model"),
            device = p("ro.product.device"),
            serialLast4 = id.serialLast4,
            sdk = p("ro.build.version.sdk").toIntOrNull()
                ?: throw ProbeException(ProbeStage.FACTS, "ro.build.version.sdk is not a number"),
            release = p("ro.build.version.release"),
            fingerprint = p("ro.build.fingerprint"),
            abis = (props["ro.product.cpu.abilist"] ?: "").split(',').filter { it.isNotBlank() },
            ramMb = (memKb / 1024).toInt(),
            hasGms = s.getValue("gms").any { it.trim().startsWith("package:") },
            adbSecure = props["ro.adb.secure"] == "1",
            adbFeatures = id.features,
            installRefusal = false,
            // The user's locale first, then the product one
            locale = props["persist.sys.locale"]?.takeIf { it.isNotEmpty() }
                ?: props["ro.product.locale"].orEmpty(),
        )
    }

    companion object {
        /** Packages whose signer is checked by default. */
        val SIGNED_PACKAGES = setOf(PackageName("com.gathin.tvhome"), PackageName("tv.garverio.curtain"))

        /** Largest APK copied for a signer check. */
        const val SIGNER_APK_CAP: Long = 16L * 1024 * 1024

        /** Largest screenshot pulled. */
        const val SCREENSHOT_CAP: Long = 2L * 1024 * 1024

        /** Largest overlay config pulled. */
        const val OVERLAY_CAP: Long = 256L * 1024

        // Staging paths must not be guessable
        private val random = SecureRandom()

        /**
         * Placeholder for the hash field while the snapshot is hashed.
         */
        private val ZERO = Sha256("0".repeat(64))

        private val BOOT_ID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)

        // Maps `pm list packages -d` membership and dumpsys's enabled code to a
        // state: listed with code 3 or no code is a user disable, any other code
        // a plain disable; unlisted, only code 1 is explicitly enabled.
        fun enabledState(listedDisabled: Boolean, code: Int?): EnabledState {
            // For example, unlisted with code 1 gives ENABLED and unlisted with code 2 gives
            // DEFAULT, while listed with code 2 gives DISABLED and listed with no code gives
            // DISABLED_USER.
            if (!listedDisabled) return when (code) {
                1 -> EnabledState.ENABLED
                else -> EnabledState.DEFAULT
            }
            return when (code) {
                null, 3 -> EnabledState.DISABLED_USER
                else -> EnabledState.DISABLED
            }
        }

        private val SYSTEM_PATHS = listOf("/system/", "/product/", "/vendor/", "/odm/", "/system_ext/", "/apex/")

        /** Positive HDMI ports named by TV inputs, the CEC port table or CEC
         * devices other than the TV itself, in ascending order. */
        fun hdmiSources(
            tif: List<TvInputParser.Input>,
            cec: HdmiControlParser.Report,
        ): List<HdmiSource> {
            // Ports 1 and 2 from CEC, 3 from an input and 0 from a device give 1, 2, 3.
            val portIds = (
                cec.ports.map { it.id } +
                    tif.mapNotNull { it.hdmiPort } +
                    cec.devices.filter { !it.isTvItself() }.map { it.port }
                )
                .filter { it > 0 }
                .distinct()
                .sorted()
            return portIds.map { port ->
                val devices = cec.devices.filter { !it.isTvItself() && it.port == port }
                // adap is the first non-blank name among the non-TV devices on this port, and
                // tvInput is the first input naming this port.
                HdmiSource(
                    port = port,
                    cecName = devices.map { it.name }.firstOrNull { it.isNotBlank() },
                    tifInputId = tif.firstOrNull { it.hdmiPort == port }?.id,
                    behindSwitch = devices.any { it.behindSwitch },
                )
            }
        }
    }
}

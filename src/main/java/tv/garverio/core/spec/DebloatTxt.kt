/*
 * Turns a plain-text package list into a Profile. The list is made of '#' comment lines, package
 * lines with an optional trailing '#' note, and blank lines that separate blocks. scan runs first
 * and splits the text into header comment lines and titled groups of entries. guessHeader then
 * reads the header prose for a platform, SDK, stock launchers, a live TV package, quirks and a
 * keep-list. parse merges these guesses with optional FolderMeta values, places each package in a
 * category, regroups the placed packages into ordered PackageGroups and stamps the Profile with a
 * SHA-256 of the raw text.
 */
package tv.garverio.core.spec

import java.security.MessageDigest

import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.PackageEntry
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Platform
import tv.garverio.core.model.Profile
import tv.garverio.core.model.ProfileMatch
import tv.garverio.core.model.Quirk
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TestedInfo

object DebloatTxt {

    /**
     * Matches a whole line holding one dotted name of at least two segments plus an optional note,
     * so "  com.foo.bar  # tuner" gives group 1 "com.foo.bar" and group 2 "tuner".
     */
    private val PACKAGE_LINE = Regex("^\\s*([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)\\s*(?:#\\s?(.*))?$")

    /**
     * Drops leading whitespace, at most one '#' and surrounding spaces, so "  #  Hello " gives
     * "Hello"; a line without '#' is only trimmed.
     */
    fun commentText(line: String): String = line.trimStart().removePrefix("#").trim()

    /** Strip `========`/`----` rules and whitespace; what survives is the label. */
    private fun title(block: List<String>): String {
        // Strips runs of '-', '=', '*' and whitespace at both ends, so "# ==== Bloat ====" gives
        // "Bloat"; the first line with text left wins, and an all-rule block gives "".
        val decoration = Regex("^[-=*\\s]+|[-=*\\s]+$")
        return block.asSequence()
            .map { commentText(it).replace(decoration, "") }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
    }

    /**
     * note is mutable because indented comment lines that follow the package are appended to it.
     */
    data class Entry(val pkg: PackageName, var note: String?)
    data class Group(val title: String, val entries: MutableList<Entry> = mutableListOf())

    /**
     * Comment blocks that end with a blank line before the first package line
     * form the file header; the block directly above a group is its title.
     */
    data class Scan(val header: List<String>, val groups: List<Group>)

    /**
     * Works as a small state machine: block holds comment lines since the last blank line or
     * package run, and inPackages stays true through consecutive package lines and their indented
     * notes. A blank line moves the block into the header only while no group exists, so later
     * comment blocks that are not followed by packages are dropped.
     */
    fun scan(text: String, folder: String): Scan {
        val header = mutableListOf<String>()
        val groups = mutableListOf<Group>()
        val block = mutableListOf<String>()
        var inPackages = false

        /**
         * i is zero-based, so errors report i + 1 as the line number.
         */
        for ((i, raw) in text.split('\n').withIndex()) {
            val line = raw.removeSuffix("\r")
            when {
                line.isBlank() -> {
                    if (groups.isEmpty()) header.addAll(block)
                    block.clear()
                    inPackages = false
                }
                line.trimStart().startsWith("#") -> {
                    // An indented comment directly under a package line is that
                    // package's note.
                    if (inPackages && (line[0] == ' ' || line[0] == '\t')) {
                        val target = groups.last().entries.last()
                        commentText(line).takeIf { it.isNotEmpty() }?.let {
                            // Several indented lines join with spaces, so "a" then "b" give the
                            // note "a b".
                            target.note = listOfNotNull(target.note, it).joinToString(" ")
                        }
                    } else {
                        if (inPackages) {
                            inPackages = false
                            block.clear()
                        }
                        block.add(line)
                    }
                }
                else -> {
                    val m = PACKAGE_LINE.matchEntire(line)
                        ?: throw DebloatTxtException(folder, i + 1, "neither a package nor a comment")
                    val pkg = runCatching { PackageName(m.groupValues[1]) }
                        .getOrElse { throw DebloatTxtException(folder, i + 1, "invalid package name ${m.groupValues[1]}") }
                    // A first package after a comment block opens a group titled by that block.
                    // With no block and no groups it opens an untitled group. With no block but
                    // existing groups, as after a bare blank line, it keeps adding to the previous
                    // group.
                    if (!inPackages) {
                        if (block.isNotEmpty()) groups.add(Group(title(block)))
                        else if (groups.isEmpty()) groups.add(Group(""))
                        block.clear()
                        inPackages = true
                    }
                    // An empty or missing note becomes null rather than "".
                    val note = m.groupValues[2].trim().ifEmpty { null }
                    groups.last().entries.add(Entry(pkg, note))
                }
            }
        }
        /**
         * In a file that never reaches a package line, a trailing block not closed by a blank line
         * still lands in the header.
         */
        if (groups.isEmpty()) header.addAll(block)
        return Scan(header, groups)
    }

    /**
     * Hashes the UTF-8 bytes and renders them as 64 lowercase hex digits, masking each byte so
     * negative values do not sign-extend.
     */
    fun sha256(text: String): Sha256 {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(text.encodeToByteArray())
        return Sha256(bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) })
    }

    /**
     * Values inferred from header prose; parse uses each one only where FolderMeta gives none.
     */
    private data class HeaderGuess(
        val platform: Platform,
        val sdk: Int?,
        val stock: List<PackageName>,
        val liveTv: PackageName?,
        val quirks: Set<Quirk>,
        val keep: Set<PackageName>,
    )

    /**
     * The lookbehind rejects names inside paths or longer tokens, and the lookahead rejects names
     * followed by '*', '/', '-' or another letter segment, so "com.foo.*" yields nothing while
     * "com.a.b." at a sentence end yields "com.a.b".
     */
    private val PKG_TOKEN = Regex("(?<![A-Za-z0-9_./-])([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)(?![A-Za-z0-9_*/-]|\\.[A-Za-z*])")

    /**
     * Keeps only tokens whose first segment is a common prefix, which drops prose such as "e.g"
     * and file names such as "debloat.txt".
     */
    private val LIKELY_PACKAGE = Regex(
        "^(com|org|net|tv|android|in|co|io|de|jp|cn|air|mitv|ai)\\..+",
    )

    /**
     * Tokens that PackageName rejects are skipped silently rather than failing the parse.
     */
    private fun packagesIn(s: String): List<PackageName> =
        PKG_TOKEN.findAll(s).map { it.groupValues[1] }
            .filter { LIKELY_PACKAGE.matches(it) }
            .mapNotNull { runCatching { PackageName(it) }.getOrNull() }.toList()

    private fun guessHeader(header: List<String>, folder: String): HeaderGuess {
        val text = header.joinToString("\n") { commentText(it) }
        val lower = text.lowercase()

        // Checks run in order, so "fire os" wins over everything; '&&' binds tighter than '||', so
        // TCL_CN needs either that exact folder or a "tcl" folder plus "china" in the header.
        val platform = when {
            "fire os" in lower -> Platform.FIRE_OS
            folder == "tcl-ak30a5" || "tcl" in folder && "china" in lower -> Platform.TCL_CN
            "google tv" in lower -> Platform.GOOGLE_TV
            else -> Platform.ANDROID_TV
        }

        // "(SDK 34)" or "(API 34)" is used directly; otherwise "Android TV 12" maps through
        // SDK_OF_RELEASE to 31, and a release missing from the table gives null.
        val sdk = Regex("\\((?:SDK|API) (\\d{2})\\)").find(text)?.groupValues?.get(1)?.toInt()
            ?: Regex("(?:Android TV|Google TV|Android) (\\d{1,2})\\b").find(text)
                ?.groupValues?.get(1)?.toInt()?.let { SDK_OF_RELEASE[it] }

        // Takes packages from any header line that mentions "stock launcher", with duplicates
        // removed.
        val stock = header.filter { "stock launcher" in it.lowercase() }
            .flatMap { packagesIn(it) }.distinct()

        // Takes the first header line containing "live tv:" or "live tv app:" and the first
        // package after that line's first colon.
        val liveTv = header.firstNotNullOfOrNull { l ->
            Regex("live tv( app)?:", RegexOption.IGNORE_CASE).containsMatchIn(l)
                .takeIf { it }?.let { packagesIn(l.substringAfter(':')).firstOrNull() }
        }

        // Each quirk is a plain substring test on the whole lowercased header.
        val quirks = buildSet {
            if ("svc power reboot" in lower) add(Quirk.REBOOT_COMMAND)
            if ("re-enabled by the firmware" in lower || "at every boot" in lower) add(Quirk.REENABLED_AT_BOOT)
            if ("wireless debugging" in lower && "pair" in lower) add(Quirk.WIRELESS_DEBUG_PAIRING_REQUIRED)
            if ("setupwraith" in lower) add(Quirk.HOME_TAKEOVER_SETUPWRAITH)
            if ("claims home" in lower || "declares the home" in lower) add(Quirk.EXTRA_HOME_CLAIMERS)
        }

        return HeaderGuess(platform, sdk, stock, liveTv, quirks, keepListIn(header))
    }

    /**
     * Packages a header asserts must stay enabled.
     */
    fun keepListIn(lines: List<String>): Set<PackageName> {
        val out = mutableSetOf<PackageName>()
        var inKeep = false
        var bulletStart = false

        // Returns true when the line closes the keep block: an empty comment, a new "- " bullet
        // when the block itself began as a bullet, a heading, an "Already ..." note or a numbered
        // note.
        fun continues(t: String, lower: String): Boolean =
            t.isEmpty() ||
                (bulletStart && t.startsWith("- ")) ||
                // Another sub-heading means we've left the keep-list.
                HEADING.containsMatchIn(t) ||
                // "Already ..." notes end the block.
                lower.startsWith("already ") ||
                // So does a numbered note.
                NUMBERED_NOTE.containsMatchIn(t)

        for (l in lines) {
            val t = commentText(l)
            // The bullet prefix is removed so "- Keep enabled: ..." still starts a block.
            val lower = t.lowercase().removePrefix("- ")
            val starts = KEEP_WORD.containsMatchIn(lower) ||
                "do not disable" in lower || "must stay enabled" in lower ||
                "keep enabled" in lower

            // Starting is tested before ending, so a line such as "Keep enabled:" that also looks
            // like a heading opens the block.
            if (starts) {
                inKeep = true
                bulletStart = t.startsWith("- ")
            } else if (inKeep && continues(t, lower)) {
                inKeep = false
            }

            // The starting line contributes too, so "Keep: com.a.b" yields com.a.b.
            if (inKeep) out.addAll(packagesIn(t))
        }
        return out
    }

    /**
     * Builds a [Profile] from a debloat.txt; values in [meta] take precedence
     * over what the file header suggests.
     */
    fun parse(text: String, folder: String, meta: FolderMeta?): Profile {
        data class Placed(val category: ProfileCategory, val ask: Boolean, val entry: PackageEntry)

        val s = scan(text, folder)
        if (s.groups.isEmpty()) throw DebloatTxtException(folder, 1, "no package lines")
        val g = guessHeader(s.header, folder)

        // Without meta the brand comes from the folder prefix: "tcl-ak30a5" gives "TCL", while a
        // longer prefix such as "xiaomi" is only capitalised to "Xiaomi".
        val brand = meta?.match?.brand
            ?: folder.substringBefore('-')
                .let { if (it.length <= 3) it.uppercase() else it.replaceFirstChar(Char::uppercaseChar) }

        val stockPkgs = linkedSetOf<PackageName>()
        (meta?.stockLaunchers?.map(::PackageName) ?: g.stock).forEach(stockPkgs::add)
        var setupWraith = meta?.setupWraith?.let(::PackageName)
        // Meta quirks likewise replace the guessed set, and an unknown name makes valueOf throw.
        val quirks = meta?.quirks?.map(Quirk::valueOf)?.toMutableSet() ?: g.quirks.toMutableSet()
        val placed = mutableListOf<Placed>()
        val seen = mutableSetOf<PackageName>()

        for (grp in s.groups) {
            val override = meta?.groups?.get(grp.title)
            val (gc, gask) = override?.let { ProfileCategory.of(it.category) to it.ask }
                ?: ProfileCategory.guess(grp.title)

            for (e in grp.entries) {
                // The first occurrence of a package wins, and later duplicates are skipped
                // together with their notes.
                if (!seen.add(e.pkg)) continue
                when {
                    // The setup launcher and known launchers are kept out of the groups; they feed
                    // the launcher fields instead.
                    e.pkg == KnownLaunchers.SETUPWRAITH -> {
                        setupWraith = e.pkg
                        quirks.add(Quirk.HOME_TAKEOVER_SETUPWRAITH)
                    }
                    e.pkg in KnownLaunchers.byPackage -> stockPkgs.add(e.pkg)
                    else -> {
                        val pkgOverride = meta?.packages?.get(e.pkg.value)
                        // Precedence: the per-package meta entry, then the updater check, which
                        // forces UPDATES with ask set, then the category of the enclosing group.
                        val (c, ask) = when {
                            pkgOverride != null -> ProfileCategory.of(pkgOverride.category) to pkgOverride.ask
                            ProfileCategory.isUpdater(e.pkg) -> ProfileCategory.UPDATES to true
                            else -> gc to gask
                        }
                        placed.add(Placed(c, ask, PackageEntry(e.pkg, e.note)))
                    }
                }
            }
        }
        // A setupWraith taken from meta adds the quirk even when the meta quirk list omits it.
        if (setupWraith != null) quirks.add(Quirk.HOME_TAKEOVER_SETUPWRAITH)

        // Groups whose default is DISABLE come first, then groups sort by category ordinal; the
        // sort is stable, so ties keep first-seen order, and each group's title and default come
        // from its first placed entry.
        val groups = placed.groupBy { it.category.groupId(it.ask) }
            .entries
            .sortedWith(compareBy({ it.value.first().let { p -> if (p.category.default(p.ask) == GroupDefault.DISABLE) 0 else 1 } },
                                  { it.value.first().category.ordinal }))
            .map { (id, v) ->
                val (c, ask) = v.first().let { it.category to it.ask }
                PackageGroup(
                    id, c.title(ask, brand.replaceFirstChar(Char::uppercaseChar)), c.default(ask),
                    v.map { it.entry },
                )
            }

        // Without meta the match pins both sdkMin and sdkMax to the guessed SDK. Launchers missing
        // from KnownLaunchers are dropped. The guessed live TV package is used only when meta is
        // absent altogether.
        return Profile(
            folder,
            meta?.match?.let { ProfileMatch(it.models, it.devices, it.brand, it.sdkMin, it.sdkMax, it.fingerprintPrefix) }
                ?: ProfileMatch(emptyList(), emptyList(), null, g.sdk, g.sdk, null),
            meta?.platform?.let(Platform::valueOf) ?: g.platform,
            stockPkgs.mapNotNull { KnownLaunchers.byPackage[it] },
            meta?.liveTv?.let(::PackageName) ?: g.liveTv.takeIf { meta == null },
            setupWraith, quirks, groups,
            LinkedHashSet<PackageName>().apply {
                // Meta entries come first, then the header keep-list, with duplicates dropped.
                meta?.neverDisable?.forEach { add(PackageName(it)) }
                addAll(g.keep)
            },
            meta?.suggestedDock?.map(::PackageName) ?: emptyList(),
            meta?.tested?.let { TestedInfo(it.by, it.firmware, it.daysLivedWith, it.rebootTested) },
            sha256(text),
        )
    }

    /**
     * Matches a capitalised label followed by a colon, such as "Stock launcher:".
     */
    private val HEADING = Regex("^[A-Z][A-Za-z ]{2,40}:")
    /**
     * Applied to lowercased text, it needs "keep" as a whole word at the start, so "keeping" does
     * not match.
     */
    private val KEEP_WORD = Regex("^keep\\b")
    private val NUMBERED_NOTE = Regex("^\\d+\\.\\s")

    /**
     * Maps Android major releases to API levels; 13 maps to 33 because 12L used 32.
     */
    private val SDK_OF_RELEASE = mapOf(9 to 28, 10 to 29, 11 to 30, 12 to 31, 13 to 33, 14 to 34, 15 to 35, 16 to 36)
}

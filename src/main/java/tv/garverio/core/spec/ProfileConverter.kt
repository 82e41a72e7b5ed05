package tv.garverio.core.spec

import java.io.File

/**
 * Converts upstream-shaped profile folders (each holding a debloat.txt) into
 * the shipped bundle: each profile's debloat.txt is parsed together with its
 * folder name and the folder's entry in profile-meta.json.
 *
 * Upstream folders deliberately not converted are listed one per line in an
 * optional `unconverted.txt` file. Conversion then requires exactly: folders
 * key-match the meta (no upstream folder dropped except via unconverted.txt,
 * no meta entry without an upstream folder, no folder both unconverted and in
 * the meta) and group titles match the meta's titles per profile. Every
 * mismatch is reported as a problem with folder and title context.
 */
object ProfileConverter {

    /**
     * Upstream folder names awaiting a decision, '#' comments and blanks
     * skipped. A null file means an empty list.
     */
    fun readUnconverted(file: File?): Set<String> =
        (file?.readLines().orEmpty())
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * @return the bundle plus conversion problems (empty on success)
     */
    fun convert(
        examples: File,
        metaFile: File,
        commit: String,
        unconverted: Set<String> = emptySet(),
    ): Pair<ProfileBundle, List<String>> {
        val meta = ProfileMeta.decode(metaFile.readText())
        val problems = mutableListOf<String>()

        // A missing or unreadable examples dir yields no folders rather than failing, so every
        // meta entry then reports as not upstream. Sorting by name keeps profile order stable
        // across runs.
        val allFolders = examples.listFiles().orEmpty()
            .filter { File(it, "debloat.txt").isFile }
            .sortedBy { it.name }
        // Includes unconverted folders, so a meta entry for one is reported as a clash below, not
        // also as "not upstream".
        val folderNames = allFolders.map { it.name }.toSet()

        // Stale unconverted entries would silently stop hiding anything: fail
        // them explicitly so the list cannot rot.
        for (stale in unconverted - folderNames) {
            problems += "$stale: in unconverted.txt but not upstream"
        }
        // A folder is either unconverted or described in the meta, never both.
        for (clash in unconverted.intersect(meta.profiles.keys)) {
            problems += "$clash: in both unconverted.txt and profile-meta.json"
        }
        // Unconverted folders are skipped entirely: their debloat.txt is never read or checked
        // against the meta.
        val folders = allFolders.filterNot { it.name in unconverted }

        val profiles = folders.map { folder ->
            val md = File(folder, "debloat.txt").readText()
            val folderMeta = meta.profiles[folder.name]
            if (folderMeta == null) {
                problems += "${folder.name}: no entry in profile-meta.json"
            } else {
                // Titles are compared as sets, so a title repeated in debloat.txt counts once.
                val mdTitles = DebloatTxt.scan(md, folder.name).groups.map { it.title }.toSet()
                for (t in mdTitles - folderMeta.groups.keys) {
                    problems += "${folder.name}: group title not in profile-meta.json: $t"
                }
                for (t in folderMeta.groups.keys - mdTitles) {
                    problems += "${folder.name}: profile-meta.json names a group that is not there: $t"
                }
            }
            // Parsing runs even without a meta entry, so a bundle is always returned; callers must
            // check the problem list before using it.
            DebloatTxt.parse(md, folder.name, folderMeta)
        }

        for (folder in meta.profiles.keys - folderNames) {
            problems += "$folder: in profile-meta.json but not upstream"
        }

        return ProfileBundle(
            commit,
            profiles,
            SureSetGenerator.generate(profiles),
        ) to problems
    }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size in 4..5) {
            "usage: ProfileConverter <examples dir> <profile-meta.json> " +
                "<commit> <out dir> [unconverted.txt]"
        }
        val examples = File(args[0])
        val meta = File(args[1])
        val commit = args[2]
        val outDir = args[3]
        val unconverted = readUnconverted(args.getOrNull(4)?.let { File(it) })
        val (bundle, problems) = convert(examples, meta, commit, unconverted)
        if (problems.isNotEmpty()) {
            System.err.println(problems.joinToString("\n"))
            // Throws before anything is written, so one problem leaves no profiles.json at all.
            error("${problems.size} profile conversion problem(s)")
        }
        // Without the leading slash the resource path resolves under outDir instead of the
        // filesystem root.
        val out = File(outDir, "/tv/garverio/core/spec/profiles.json".removePrefix("/"))
        out.parentFile.mkdirs()
        out.writeText(ProfileBundleJson.encode(bundle))
        println(
            "profiles.json: ${bundle.profiles.size} profiles " +
                "(${readUnconverted(args.getOrNull(4)?.let { File(it) }).size} upstream folders not converted), " +
                "sure sets for " +
                bundle.sureSets.joinToString { "${it.brand} (${it.groups.sumOf { g -> g.packages.size }})" },
        )
    }
}

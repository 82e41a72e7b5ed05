/*
 * Sorts the packages on a TV into categories and marks the ones that must not be disabled. It also
 * decides whether a disable request has to be refused. classify reduces the probe report's role
 * readings to package names and matches each installed package against the catalog for the
 * device's canonical brands. It returns one Row per package. disableRefusal and criticalMetadata
 * are separate checks over the same report or over a package dump text.
 */
package tv.garverio.app

object TvInventoryPolicy {
    enum class Category { ADS, SCREENSAVER, PREINSTALLED, INSTALLED }

    enum class Refusal { PROTECTED, UNAVAILABLE }

    data class Reference(
        val category: String,
        val brands: Set<String>,
        val genericEligible: Boolean,
        val sourceProfiles: Set<String>,
        val reason: String,
        val source: String,
    )

    data class Catalog(
        val aliases: Map<String, Set<String>>,
        val entries: Map<String, Reference>,
        val neverDisableByBrand: Map<String, Set<String>> = emptyMap(),
        val protectedEntries: Map<String, Reference> = emptyMap(),
    )

    data class Row(
        val pkg: String,
        val category: Category,
        val `protected`: Boolean,
        val disabled: Boolean?,
        val reference: Reference?,
        val referenceApplies: Boolean,
        val roles: Set<String>,
    )

    /**
     * Returns null when the text has no "Package [pkg]" header line. Otherwise it returns true if
     * PERSISTENT appears in any flags line of the text, or if the TV_INPUT_HARDWARE permission
     * string appears anywhere in it. For example, "pkgFlags=[ SYSTEM PERSISTENT ]" splits into "",
     * "SYSTEM" and "PERSISTENT", so the result is true.
     */
    fun criticalMetadata(value: String, pkg: String): Boolean? {
        val anchored = "(?m)^\\s*Package \\[${Regex.escape(pkg)}]"
        if (!Regex(anchored).containsMatchIn(value)) return null
        val fields = Regex("(?m)^\\s*(?:pkgFlags|flags)\\s*=\\s*\\[([^]]*)]")
            .findAll(value)
            .flatMap { it.groupValues[1].split(Regex("\\s+")).asSequence() }
            .toSet()
        /**
         * A header with no flags line at all yields null, not false.
         */
        if (!Regex("(?m)^\\s*(?:pkgFlags|flags)\\s*=\\s*\\[").containsMatchIn(value)) return null
        return fields.contains("PERSISTENT") || value.contains("android.permission.TV_INPUT_HARDWARE")
    }

    fun disableRefusal(
        report: TvInventoryProbe.Report,
        targets: Set<String>,
        freePrivacy: Set<String>,
        extraProtected: Set<String>,
    ): Refusal? = when {
        // Protection is checked first, so a protected target gives PROTECTED even when role data
        // is also incomplete.
        targets.any { it in report.protectedPackages || it in extraProtected } -> Refusal.PROTECTED
        // While role data is incomplete, only targets listed in freePrivacy can go ahead.
        !report.rolesComplete && targets.any { it !in freePrivacy } -> Refusal.UNAVAILABLE
        else -> null
    }

    /**
     * Brand and manufacturer are lowercased and trimmed, and blank values are dropped. Each alias
     * key is kept if its own name or any of its tokens matches a reported value. With brand "Foo "
     * and aliases {"foo": {"foo inc"}}, the result is {"foo"}.
     */
    fun canonicalBrands(brand: String, manufacturer: String, aliases: Map<String, Set<String>>): Set<String> {
        fun norm(value: String): String = value.lowercase().trim()
        val reported = setOf(norm(brand), norm(manufacturer)).filterTo(mutableSetOf()) { it.isNotBlank() }
        return aliases
            .filter { (canonical, tokens) ->
                (tokens + canonical).map(::norm).any { it.isNotBlank() && it in reported }
            }
            .keys
    }

    fun classify(
        report: TvInventoryProbe.Report,
        catalog: Catalog,
        brand: String,
        manufacturer: String,
        snapshotProtected: Set<String> = emptySet(),
    ): List<Row> {
        val brands = canonicalBrands(brand, manufacturer, catalog.aliases)
        val guarded = brands
            .flatMapTo(mutableSetOf()) { catalog.neverDisableByBrand[it].orEmpty() }
        // Component names such as "pkg/.Main" are cut to the package, and a reading with no value
        // counts as empty.
        fun pkgs(reading: TvInventoryProbe.Reading<Set<String>>): Set<String> = reading.value.orEmpty()
            .mapTo(mutableSetOf()) { it.substringBefore('/') }
        val home = pkgs(report.homes) + pkgs(report.currentHome)
        val keyboard = pkgs(report.keyboards) + pkgs(report.currentKeyboard)
        val dream = pkgs(report.dreamProviders) + pkgs(report.selectedDreams) + pkgs(report.activeDreams)
        // Only selected or active dreams give the selectedDream role.
        val activeProfile = pkgs(report.selectedDreams) + pkgs(report.activeDreams)
        val essential = setOf(
            "android", "com.android.systemui", "com.android.settings",
            "com.android.tv.settings", "com.google.android.tv.settings",
            "com.google.android.gms", "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
        )
        return report.installed.value.orEmpty().sorted().map { pkg ->
            val entry = catalog.entries[pkg] ?: catalog.protectedEntries[pkg]
            // A catalog entry counts only if it lists one of the device's canonical brands.
            val applies = entry != null && entry.brands.any { it in brands }
            val roles = buildSet {
                if (pkg in home) add("home")
                if (pkg in keyboard) add("keyboard")
                if (pkg in dream) add("dream")
                if (pkg in activeProfile) add("selectedDream")
            }
            val platformOwned = pkg in report.protectedPackages ||
                pkg in snapshotProtected ||
                pkg in guarded ||
                pkg in essential ||
                pkg.startsWith("com.android.providers.") ||
                pkg.contains("inputmethod") ||
                pkg.endsWith(".permissioncontroller")
            // disabled stays null when the disabled reading has no value.
            Row(
                pkg = pkg,
                category = when {
                    // The dream role comes before any catalog category. Catalog categories other
                    // than "ads" or "screensaver" fall through to the system check.
                    pkg in dream -> Category.SCREENSAVER
                    applies && entry?.category == "ads" -> Category.ADS
                    applies && entry?.category == "screensaver" -> Category.SCREENSAVER
                    report.system.value?.contains(pkg) == true -> Category.PREINSTALLED
                    else -> Category.INSTALLED
                },
                `protected` = platformOwned,
                disabled = report.disabled.value?.contains(pkg),
                reference = entry,
                referenceApplies = applies,
                roles = roles,
            )
        }
    }
}

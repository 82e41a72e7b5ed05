/*
 * Decides which TV packages must not be disabled by combining bundled JSON assets (a component
 * catalog with brand aliases, a package policy, reviewed and free lists) with live shell
 * inspection of a connected TV. componentCatalog parses the catalog into a
 * TvInventoryPolicy.Catalog. catalogProfiles builds it once and captures it in an evidence
 * callback, while inventoryDisableGuard rebuilds it on every call. Both paths hold the session
 * while inspectTvInventory and metadataProtection run shell commands over it, and they release the
 * hold in a finally block. inventoryDisableGuard returns a string resource id explaining a
 * refusal, or null when the plan's disable steps may go ahead.
 */
package tv.garverio.app

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.garverio.core.model.ConnectionState
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.ShellLine
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.ops.Denylist
import tv.garverio.core.planner.Plan
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.SessionManager
import tv.garverio.core.session.TvSession
import tv.garverio.core.spec.BundledProfileSource
import tv.garverio.core.spec.CatalogComponentRule
import tv.garverio.core.spec.CatalogFallbackPolicy
import tv.garverio.core.spec.CatalogProfileSource
import tv.garverio.core.spec.CatalogRoleEvidence
import tv.garverio.ui.design.PackageCopy

/**
 * Reads key as a JSON array and keeps its non-blank entries as a set, so duplicates collapse; a
 * missing key or a non-array value yields an empty set.
 */
fun JSONObject.strings(key: String): Set<String> = optJSONArray(key)?.let { array ->
    (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }.toSet()
}.orEmpty()

fun componentCatalog(context: Context): TvInventoryPolicy.Catalog {
    val root = JSONObject(
        context.assets.open("tv-component-catalog.json").bufferedReader().use { it.readText() },
    )
    // Only version 1 is accepted; any other value makes require throw, so the whole load fails
    // instead of parsing an unknown layout.
    require(root.getInt("version") == 1)
    val aliasesJson = root.getJSONObject("brandAliases")
    val aliases = aliasesJson.keys().asSequence().associateWith { aliasesJson.strings(it) }
    val componentsJson = root.getJSONObject("components")
    // Package-name shape is a letter-led segment plus at least one dot-separated segment, so
    // "com.example.app" matches while "app" or "1com.x" do not; keys that fail are silently
    // dropped.
    val componentPattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
    val components = componentsJson.keys().asSequence()
        .filter(componentPattern::matches)
        .associateWith { pkg ->
            val value = componentsJson.getJSONObject(pkg)
            val category = value.getString("category")
            TvInventoryPolicy.Reference(
                category = category,
                brands = value.strings("brands"),
                genericEligible = value.optBoolean("genericEligible"),
                sourceProfiles = value.strings("sourceProfiles"),
                reason = value.optString("reason"),
                source = value.optString("source"),
            )
        }
    // Maps each canonical brand to the packages that must stay enabled, filled first from each
    // profile's neverDisable list and then from protectedComponents.
    val neverByBrand = mutableMapOf<String, MutableSet<String>>()
    val profiles = root.getJSONObject("profiles")
    profiles.keys().asSequence().forEach { profileId ->
        val profile = profiles.getJSONObject(profileId)
        // A profile's packages are filed under every canonical brand derived from its brand and
        // marketed brand, so one profile can feed several brand entries.
        val canonicalBrands = TvInventoryPolicy.canonicalBrands(
            profile.optString("brand"),
            profile.optString("marketedBrand"),
            aliases,
        )
        canonicalBrands.forEach { brand ->
            neverByBrand.getOrPut(brand) { mutableSetOf() }.addAll(profile.strings("neverDisable"))
        }
    }
    // This section is optional and yields an empty map when absent; each entry is added under its
    // brands in neverByBrand and also becomes a Reference with category "protected" and
    // genericEligible false.
    val protected = root.optJSONObject("protectedComponents")?.let { packages ->
        packages.keys().asSequence().associateWith { pkg ->
            val value = packages.getJSONObject(pkg)
            value.strings("brands").forEach { brand ->
                neverByBrand.getOrPut(brand) { mutableSetOf() }.add(pkg)
            }
            TvInventoryPolicy.Reference(
                category = "protected",
                brands = value.strings("brands"),
                genericEligible = false,
                sourceProfiles = value.strings("sourceProfiles"),
                reason = value.optString("reason"),
                source = value.optString("source"),
            )
        }
    }.orEmpty()
    return TvInventoryPolicy.Catalog(aliases, components, neverByBrand, protected)
}

/**
 * Runs the probe on the IO dispatcher, sending each command it issues with a 15 s overall timeout,
 * an 8 s idle timeout and an 8 MiB stdout cap (8 shl 20 = 8,388,608 bytes); the truncated flag is
 * passed on so the probe can see clipped output.
 */
suspend fun inspectTvInventory(session: TvSession): TvInventoryProbe.Report = withContext(Dispatchers.IO) {
    TvInventoryProbe { command ->
        val reply = session.exec(
            ShellLine(command),
            ExecSpec(timeoutMs = 15_000, idleTimeoutMs = 8_000, stdoutCap = 8 shl 20),
        )
        TvInventoryProbe.Reply(reply.exit, reply.stdout, reply.stderr, reply.truncated)
    }.inspect()
}

/**
 * Reads the top-level "packages" array; a missing array gives an empty set.
 */
fun reviewedOptional(context: Context): Set<String> {
    return JSONObject(
        context.assets.open("cyt-reviewed-optional-packages.json").bufferedReader().use { it.readText() },
    ).strings("packages")
}

fun freePrivacyPackages(context: Context): Set<String> {
    return JSONObject(
        context.assets.open("cyt-free-privacy-packages.json").bufferedReader().use { it.readText() },
    ).strings("packages")
}

// A target counts as protected when its metadata marks it critical, or when it
// cannot be inspected reliably and is not on the free list.
suspend fun metadataProtection(
    session: TvSession,
    targets: Set<String>,
    free: Set<String>,
): Set<String> = buildSet {
    // Names that fail this pattern count as protected without any dumpsys command being run.
    val componentPattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
    for (pkg in targets) {
        if (!componentPattern.matches(pkg)) {
            add(pkg)
            continue
        }
        val protected = try {
            val reply = session.exec(
                ShellLine("dumpsys package $pkg"),
                ExecSpec(timeoutMs = 15_000, idleTimeoutMs = 8_000, stdoutCap = 1 shl 20),
            )
            // A nonzero exit or output clipped at 1 MiB (1 shl 20) gives null, meaning the
            // metadata could not be read.
            if (reply.exit != 0 || reply.truncated) null
            else {
                val combined = reply.stdout + "\n" + reply.stderr
                // Error markers in either stream also make the result unknown, so partial or
                // refused output is never parsed as metadata.
                if (Regex("Error:|Exception|Permission Denial|Permission denied", RegexOption.IGNORE_CASE)
                    .containsMatchIn(combined)
                ) {
                    null
                } else {
                    TvInventoryPolicy.criticalMetadata(reply.stdout, pkg)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure protects the package unless it is on the free list.
            if (pkg !in free) add(pkg)
            continue
        }
        // true always protects, false never does, and null protects unless the package is free; a
        // free package whose dumpsys exits 1 is therefore left out.
        if (protected == true || (protected == null && pkg !in free)) add(pkg)
    }
}

/**
 * Collects packages the snapshot shows in a system role: persistent or TV-input packages, the
 * resolved home app, every home claimant, the IME and screensaver packages; a null snapshot gives
 * an empty set.
 */
fun snapshotProtected(snapshot: Snapshot?): Set<String> = buildSet {
    snapshot ?: return@buildSet
    addAll(snapshot.packages.filterValues { it.persistent || it.tvInput }.keys.map(PackageName::value))
    snapshot.home.resolved?.let { add(it.pkg.value) }
    addAll(snapshot.home.claimants.map { it.component.pkg.value })
    snapshot.ime?.let { add(it.pkg.value) }
    addAll(snapshot.screensaver.map { it.pkg.value })
}

fun catalogProfiles(context: Context, sessions: SessionManager): CatalogProfileSource {
    val catalog = componentCatalog(context)
    val policy = JSONObject(
        context.assets.open("cyt-package-policy.json").bufferedReader().use { it.readText() },
    ).getJSONObject("packages")
    val reviewed = reviewedOptional(context)
    // Optional packages are the policy entries that are also on the reviewed list and have
    // category preloads, demo or streaming; each maps to its category.
    val optional = policy.keys().asSequence()
        .filter(reviewed::contains)
        .associateWith { pkg -> policy.getJSONObject(pkg).optString("category") }
        .filterValues { category -> category in setOf("preloads", "demo", "streaming") }
    val free = freePrivacyPackages(context)
    // Catalog references become rules that keep category, brands, generic eligibility and source
    // profiles and drop reason and source.
    val components = catalog.entries.mapValues { entry ->
        CatalogComponentRule(
            entry.value.category,
            entry.value.brands,
            entry.value.genericEligible,
            entry.value.sourceProfiles,
        )
    }
    return CatalogProfileSource(
        BundledProfileSource(),
        CatalogFallbackPolicy(catalog.aliases, components, optional, free, policy.keys().asSequence().toSet()),
    ) { facts ->
        val matching = sessions.states.value.keys.mapNotNull(sessions::existing).filter { session ->
            session.state.value is ConnectionState.Connected &&
                session.identity.device == facts.device &&
                session.identity.model == facts.model &&
                session.identity.sdk == facts.sdk &&
                session.identity.serialLast4 == facts.serialLast4
        }
        // Evidence is gathered only when exactly one connected session matches device, model, sdk
        // and the last four serial digits; zero or several matches give a default
        // CatalogRoleEvidence.
        val session = matching.singleOrNull() ?: return@CatalogProfileSource CatalogRoleEvidence()
        // The hold is closed in finally, so it is released even when inspection or a dumpsys call
        // throws.
        val hold = session.hold()
        try {
            val inventory = inspectTvInventory(session)
            val protected = TvInventoryPolicy.canonicalBrands(
                facts.brand,
                facts.manufacturer,
                catalog.aliases,
            ).flatMap { catalog.neverDisableByBrand[it].orEmpty() }.toSet()
            // Only installed packages named by the catalog, the optional map or the free list get
            // a dumpsys call; a null installed list means none are checked.
            val metadataTargets = inventory.installed.value.orEmpty() intersect
                (components.keys + optional.keys + free)
            val metadataProtected = metadataProtection(session, metadataTargets, free)
            CatalogRoleEvidence(
                complete = inventory.rolesComplete,
                installedPackages = inventory.installed.value.orEmpty(),
                protectedPackages = inventory.protectedPackages + protected + metadataProtected,
            )
        } finally {
            hold.close()
        }
    }
}

suspend fun inventoryDisableGuard(
    context: Context,
    plan: Plan,
    session: TvSession,
): Int? = withContext(Dispatchers.IO) {
    // Targets are the packages of Disable steps outside the "home" group; other ops are ignored.
    val targets = plan.steps.filter { it.group != "home" }.mapNotNull { (it.op as? Op.Disable)?.pkg }.toSet()
    // Null signals no objection, here because there is nothing to disable.
    if (targets.isEmpty()) return@withContext null
    val hold = session.hold()
    try {
        val inventory = inspectTvInventory(session)
        val snapshot = (context.applicationContext as CytApplication).graph.prober
            .snapshot(session, SnapshotReason.PRE_PLAN)
        val catalog = componentCatalog(context)
        // Any unreviewed target returns the read-only message before brand or metadata checks run,
        // although the inventory and snapshot have already been taken.
        if (targets.any { !PackageCopy.reviewed(context, it.value) }) {
            return@withContext R.string.cyt_native_unreviewed_readonly
        }
        val protected = TvInventoryPolicy.canonicalBrands(
            snapshot.facts.brand,
            snapshot.facts.manufacturer,
            catalog.aliases,
        ).flatMap { catalog.neverDisableByBrand[it].orEmpty() }.toSet()
        val free = freePrivacyPackages(context)
        val rawTargets = targets.map(PackageName::value).toSet()
        val metadataProtected = metadataProtection(session, rawTargets, free)
        // Guarded packages are the union of snapshot role packages, the brand never-disable set,
        // metadata-protected targets, and targets for which Denylist gives a reason.
        val guardedProtected = snapshotProtected(snapshot) + protected + metadataProtected +
            targets.filter {
                Denylist.reason(it, snapshot, null) != null
            }.map(PackageName::value)
        // The policy's refusal maps to a message id; null lets the plan proceed.
        when (
            TvInventoryPolicy.disableRefusal(
                inventory,
                rawTargets,
                free,
                guardedProtected,
            )
        ) {
            TvInventoryPolicy.Refusal.PROTECTED -> R.string.cyt_inventory_protected_change
            TvInventoryPolicy.Refusal.UNAVAILABLE -> R.string.cyt_inventory_roles_unavailable
            null -> null
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any other failure returns the roles-unavailable message, so an error refuses the change
        // rather than allowing it.
        R.string.cyt_inventory_roles_unavailable
    } finally {
        hold.close()
    }
}

/*
 * Fetches the catalog, requires firstPartyOnly and passes it to valid, stamps bundleRevision, then
 * caches it by writing a temporary file renamed to catalog.json; failures become a failed Result.
 */
package tv.garverio.app

import java.io.File
import org.json.JSONObject

internal suspend fun LibraryActivity.loadCatalog(): Result<JSONObject> = runCatching {
        val catalog = CloudAccount(this).request("/api/library")
        require(catalog.optBoolean("firstPartyOnly"))
        valid(catalog); catalog.put("bundleRevision", bundledRevision)
        val temporary = File(cache, "catalog.new"); temporary.writeText(catalog.toString())
        check(temporary.renameTo(File(cache, "catalog.json"))); catalog
    }

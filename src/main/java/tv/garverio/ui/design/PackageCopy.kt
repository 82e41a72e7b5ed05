/*
 * Supplies localized labels and per-package copy from a JSON asset picked by the device's first
 * locale, cached per language. The methods text, reviewed and of all read that cached object.
 */
package tv.garverio.ui.design

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object PackageCopy {
    private val cached = ConcurrentHashMap<String, JSONObject>()

    private fun data(context: Context): JSONObject {
        // Examples: "zh-hk" maps to "zh-Hant", "iw-il" maps to "he", and "fr-ca" maps to "fr".
        val raw = context.resources.configuration.locales[0].toLanguageTag()
            .lowercase(Locale.ROOT)
        // Chinese is split by script; legacy language codes are mapped to their asset names.
        val language = if (raw.startsWith("zh")) {
            if (listOf("hant", "tw", "hk", "mo").any(raw::contains)) "zh-Hant" else "zh-Hans"
        } else mapOf("iw" to "he", "in" to "id").getOrDefault(raw.substringBefore('-'), raw.substringBefore('-'))
        // A missing or unparsable language file falls back to en.json, cached under the requested
        // language. If en.json also fails, the exception propagates and nothing is cached.
        return cached.getOrPut(language) {
            runCatching {
                JSONObject(context.assets.open("cyt-package-copy/$language.json").bufferedReader().use { it.readText() })
            }.getOrElse {
                JSONObject(context.assets.open("cyt-package-copy/en.json").bufferedReader().use { it.readText() })
            }
        }
    }

    fun text(context: Context, source: String): String {
        // Keys like "More X features" or "Y extras" share one generic label. Keys with no label
        // return the source unchanged.
        val key = when {
            source.endsWith(" extras") -> "Manufacturer extras"
            source.startsWith("More ") && source.endsWith(" features") -> "More manufacturer features"
            else -> source
        }
        val labels = data(context).optJSONObject("labels")
        return labels?.optString(key, source) ?: source
    }

    fun reviewed(context: Context, pkg: String): Boolean {
        val packages = data(context).optJSONObject("packages")
        return packages?.has(pkg) == true
    }

    data class Copy(val title: String, val description: String, val effect: String)

    fun of(context: Context, pkg: String): Copy {
        val packages = data(context).optJSONObject("packages")
        /**
         * Only a missing package entry uses the translated fallbacks. Fields missing from an entry
         * become empty strings, because optString returns "" rather than null.
         */
        val row = packages?.optJSONObject(pkg)
        return Copy(
            title = row?.optString("title") ?: text(context, "Unidentified component"),
            description = row?.optString("description") ?: text(
                context,
                "We do not have a verified purpose for this component. Keep it enabled unless you know what it does.",
            ),
            effect = row?.optString("effect") ?: text(
                context,
                "May affect related TV features. Keep it enabled if the purpose is unclear.",
            ),
        )
    }
}

package tv.garverio.app

import org.json.JSONObject

/** Library ordering: layouts first, then the home, then themes, then the rest. */
internal class RenderSortOrder : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        fun key(x: Any): String {
            val o = x as JSONObject
            return when {
                // The layout check comes before kind, so a layout of any kind sorts first. Keys
                // compare as strings, so "0x" comes before "1".
                o.optString("designType") == "layout" -> "0" + o.getString("id")
                // All home items get the same key "1", so they compare as equal whatever their
                // ids.
                o.getString("kind") == "home" -> "1"
                o.getString("kind") == "theme" -> "2" + o.getString("id")
                else -> "3" + o.getString("id")
            }
        }
        return compareValues(key(a), key(b))
    }
}

/*
 * Validated package/class pair, rendered as the flat pkg/Class string.
 */
package tv.garverio.core.model

/** Flat component ID `pkg/Class`. */
data class Component(val pkg: PackageName, val cls: String) {
    init {
        // The 300 limit counts the slash; failures throw IllegalArgumentException.
        require(CLASS_RE.matches(cls) && (pkg.value.length + 1 + cls.length) <= 300)
    }
    val flat: String get() = "${pkg.value}/$cls"
}

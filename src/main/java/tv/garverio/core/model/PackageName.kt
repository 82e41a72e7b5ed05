package tv.garverio.core.model

/**
 * An Android package name: dot-separated segments, each starting with a letter, at most 255
 * characters. Single-segment names such as "android" are valid. A bad value throws
 * IllegalArgumentException.
 */
@JvmInline
value class PackageName(val value: String) : Comparable<PackageName> {
    init { require(value.length <= 255 && SHAPE.matches(value)) { "not a package name" } }

    override fun compareTo(other: PackageName): Int = value.compareTo(other.value)

    override fun toString(): String = value

    private companion object {
        val SHAPE = Regex("^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)*$")
    }
}

/*
 * Reads a classpath resource fully, returning null when it is absent.
 */
package tv.garverio.core.spec

internal fun resourceBytes(path: String): ByteArray? =
    BundledProfileSource::class.java.getResourceAsStream(path)?.use { it.readBytes() }

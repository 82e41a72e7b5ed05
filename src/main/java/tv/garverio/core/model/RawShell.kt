/*
 * Marker annotation with no members, kept at runtime for reflection.
 */
package tv.garverio.core.model

@Retention(AnnotationRetention.RUNTIME) annotation class RawShell

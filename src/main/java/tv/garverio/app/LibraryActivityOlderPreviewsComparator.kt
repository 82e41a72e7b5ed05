/*
 * Orders files newest first by lastModified, comparing b against a.
 */
package tv.garverio.app

import java.io.File

private val olderPreviews = Comparator<File> { a, b -> b.lastModified().compareTo(a.lastModified()) }

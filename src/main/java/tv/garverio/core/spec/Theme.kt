/*
 * Pairs a theme's id, name and description with its launcher config document and an optional
 * wallpaper blob.
 */
package tv.garverio.core.spec

import tv.garverio.core.model.BlobRef

data class Theme(
    val id: String,
    val name: String,
    val description: String,
    val doc: LauncherConfigDoc,
    val wallpaper: BlobRef?,
)

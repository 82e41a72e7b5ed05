package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Profile
import tv.garverio.core.model.Tv

/**
 * Human-facing files a bundle carries besides commands.txt/restore.sh/
 * restore.ps1.
 */
interface TvRestoreFiles {
    /** The human-readable restore walkthrough (restore.txt). */
    fun restoreTxt(tv: Tv, changes: List<ChangeRecord>, profile: Profile?): ByteArray

    /** A readable JSON copy of the restore point. */
    fun restorePointJson(tv: Tv, changes: List<ChangeRecord>): ByteArray
}

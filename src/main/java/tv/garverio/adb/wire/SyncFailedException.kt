package tv.garverio.adb.wire

/** A sync-wire failure carrying its reason. */
public class SyncFailedException(public val reason: String) : Exception(reason)

/*
 * Labels why a Snapshot was taken; Snapshot.reason holds one of these four values.
 */
package tv.garverio.core.model

enum class SnapshotReason { BASELINE, PRE_PLAN, MANUAL, POST_PLAN }

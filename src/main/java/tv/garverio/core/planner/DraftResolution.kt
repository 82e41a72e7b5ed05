/*
 * Resolves a profile for a planner draft by handing its snapshot's device facts to resolve.
 */
package tv.garverio.core.planner

import tv.garverio.core.spec.ProfileResolution
import tv.garverio.core.spec.ProfileSource

internal suspend fun ProfileSource.resolveFromDraft(draft: DefaultPlanner.Draft): ProfileResolution {
    val snapshot = draft.snapshot
    val facts = snapshot.facts
    return resolve(facts)
}

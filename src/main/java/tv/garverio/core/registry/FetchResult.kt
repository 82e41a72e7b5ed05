/*
 * A fetch outcome: Ok carries the stored blob; Failed carries the failure kind and optional HTTP
 * code.
 */
package tv.garverio.core.registry

import tv.garverio.core.model.BlobRef

/** 制品获取结果。[Failed.httpCode] 可为 null。 */
sealed interface FetchResult {
    data class Ok(val blob: BlobRef) : FetchResult
    data class Failed(val failure: FetchFailure, val httpCode: Int?) : FetchResult
}

package tv.garverio.core.registry

import tv.garverio.core.trust.VerifiedIndex

/**
 * 可用于安装的索引：仅 Ready、未 stale 且 [nowMs] 早于过期时间时返回，否则 null。
 */
fun IndexState.installableIndex(nowMs: Long): VerifiedIndex? =
    (this as? IndexState.Ready)?.takeIf { !it.stale && nowMs < it.index.expiresAtMs }?.index

/**
 * 展示用索引：Ready 取本份（含 stale）；Failed 取 [IndexState.Failed.last] 上份好索引；Empty → null。
 */
fun IndexState.shownIndex(): VerifiedIndex? = when (this) {
    is IndexState.Ready -> index
    is IndexState.Failed -> last // last=null 表示没有上份好索引
    // Empty has neither a current nor an earlier index, whereas Failed may still show the last
    // good one.
    IndexState.Empty -> null
}

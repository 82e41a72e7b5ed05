package tv.garverio.core.registry

import tv.garverio.core.trust.IndexFailure
import tv.garverio.core.trust.VerifiedIndex

/**
 * Only Ready can be installable, and only while not stale and unexpired. Failed keeps the last
 * good index for display.
 */
sealed interface IndexState {
    /** 尚无任何数据。 */
    data object Empty : IndexState

    /** 当前生效索引；[stale] = 最新一次刷新失败而继续沿用旧份。 */
    data class Ready(val index: VerifiedIndex, val stale: Boolean, val lastRefreshMs: Long) : IndexState

    /**
     * 拉取/验证失败：
     * - [transport] 非 null = 传输失败；
     * - [rejected] 非 null = 验签/解析失败；
     * - [last] = 上份好索引（可为 null）。
     */
    data class Failed(val transport: FetchFailure?, val rejected: IndexFailure?, val last: VerifiedIndex?) : IndexState
}

package tv.garverio.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * 导航目的地（Nav3 路由键），整体可序列化。
 */
@Serializable
sealed interface Dest : NavKey {
    /** 报告页。[kind] 为报告类型，[tvId] 可空。 */
    @Serializable
    data class Report(val kind: String, val tvId: String? = null) : Dest
    /** 应用设置页。 */
    @Serializable
    data object AppSettings : Dest
    /** 模块详情页。 */
    @Serializable
    data class Modules(val tvId: String) : Dest
    /** 残留页。 */
    @Serializable
    data class Leftovers(val tvId: String) : Dest
    /** 关机页。 */
    @Serializable
    data class SwitchedOff(val tvId: String) : Dest
    /** 恢复页。 */
    @Serializable
    data class Restore(val tvId: String) : Dest
    /** 单台 TV 的设置页；tvId 直接编码进路由。 */
    @Serializable
    data class TvSettings(val tvId: String) : Dest

    /** 布设引导页；tvId 与 planId 均可空。 */
    @Serializable
    data class Setup(val tvId: String? = null, val planId: String? = null) : Dest
    /** 管理页；tvId 可空。 */
    @Serializable
    data class Manage(val tvId: String? = null) : Dest
    /** 单台 TV 的首页。 */
    @Serializable
    data class Home(val tvId: String) : Dest
}

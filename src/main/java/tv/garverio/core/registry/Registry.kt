package tv.garverio.core.registry

import kotlinx.coroutines.flow.StateFlow

import tv.garverio.core.model.Module

/**
 * 注册表：维护当前索引并按 module_id 查 [Module]。
 */
interface Registry {
    /** 当前索引状态。 */
    val index: StateFlow<IndexState>

    /** 拉取、验证并更新索引，返回新状态。 */
    suspend fun refresh(): IndexState

    /** 按 module_id 取模块。 */
    fun module(id: String): Module?
}

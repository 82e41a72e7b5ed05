package tv.garverio.core.registry

import tv.garverio.core.model.ArtifactRef

/** 制品获取：拿 [ref] 指定的模块包。 */
interface ArtifactFetcher {
    /**
     * 成功返回 [FetchResult.Ok]（含 blob）；失败返回 [FetchResult.Failed]。
     * @param onProgress (已下载字节, 总字节) 进度回调
     */
    suspend fun fetch(ref: ArtifactRef, onProgress: (Long, Long) -> Unit): FetchResult
}

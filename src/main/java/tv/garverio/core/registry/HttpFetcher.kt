package tv.garverio.core.registry

/** HTTP 获取接口。 */
interface HttpFetcher {
    /**
     * @param url 绝对地址
     * @param etag 上次的 ETag（可空）
     * @param rangeFrom 续传起点字节（可空）
     */
    suspend fun get(url: String, etag: String?, rangeFrom: Long?): HttpResponse
}

package tv.garverio.core.registry

import java.io.InputStream

/**
 * HTTP 响应：状态码、ETag、正文与长度。
 * body 可为 null，调用方按 [code] 分流。
 */
data class HttpResponse(
    val code: Int,
    val etag: String?,
    val body: InputStream?,
    /** body 声明的长度（Content-Length；未知时为 null）。 */
    val length: Long?,
)

package tv.garverio.core.registry

import java.io.IOException

/** 带失败类型与可选 HTTP 码的获取异常。 */
class FetchException(
    val failure: FetchFailure,
    val httpCode: Int? = null,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)

package tv.garverio.core.registry

/** 制品获取侧可归因的失败类型。 */
enum class FetchFailure {
    /** 断网 / 连接失败 */
    OFFLINE,

    /** 主机不在允许范围内。 */
    HOST_NOT_ALLOWED,

    /** HTTP 错误码 */
    HTTP_ERROR,

    /** 超出大小上限 */
    TOO_LARGE,

    /** sha256 对不上 */
    HASH_MISMATCH,

    /** size 对不上 */
    SIZE_MISMATCH,

    /** 签名者与预期不符。 */
    SIGNER_MISMATCH,
}

package tv.garverio.core.registry

/**
 * 各读取口的大小上限常量。
 */
object IndexLimits {
    /** 签名文件上限：4KiB。 */
    const val SIG_BYTES = 4 * 1024

    /** 密钥集上限：64KiB。 */
    const val KEYS_BYTES = 64 * 1024

    /** index.json 上限：1MiB。 */
    const val INDEX_BYTES = 1024 * 1024
}

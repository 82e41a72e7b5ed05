package tv.garverio.core.registry

/**
 * 索引源三件套的裸字节：数据 + 各自签名。验证前一律不可信。
 */
class IndexBundle(
    val index: ByteArray,
    val indexSig: ByteArray,
    val keys: ByteArray,
    val keysSig: ByteArray,
)

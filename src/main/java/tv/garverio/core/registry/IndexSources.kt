/*
 * Holds the four URLs that IndexRegistry downloads before verifying; under() derives all four from
 * one base address.
 */
package tv.garverio.core.registry

/** 索引三件套的 URL。 */
data class IndexSources(
    val index: String,
    val indexSig: String,
    val keys: String,
    val keysSig: String,
) {
    companion object {
        /** 在 [base] 下拼出三件套 URL（先去掉末尾的 `/`）。 */
        fun under(base: String): IndexSources {
            val b = base.trimEnd('/')
            return IndexSources(
                index = "$b/index.json",
                indexSig = "$b/index.json.minisig",
                keys = "$b/keys.json",
                keysSig = "$b/keys.json.minisig",
            )
        }
    }
}

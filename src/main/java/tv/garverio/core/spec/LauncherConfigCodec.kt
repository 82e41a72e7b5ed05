/*
 * Public facade over ConfigCodecImpl: each member passes its arguments on unchanged and returns
 * that object's result.
 */
package tv.garverio.core.spec

public object LauncherConfigCodec {

    public fun decode(bytes: ByteArray): DecodeResult = ConfigCodecImpl.decode(bytes)

    public fun encode(doc: LauncherConfigDoc): ByteArray = ConfigCodecImpl.encode(doc)

    public fun effective(doc: LauncherConfigDoc?, defaults: EffectiveConfig): EffectiveConfig =
        ConfigCodecImpl.effective(doc, defaults)

    /**
     * A getter, so each read fetches ConfigCodecImpl.BUILT_IN afresh.
     */
    public val builtInDefaults: EffectiveConfig
        get() = ConfigCodecImpl.BUILT_IN
}

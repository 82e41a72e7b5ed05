package tv.garverio.core.flows

// resolveOpen: clear the sixth flag and set the wizard flag on the open write.
private object TvWriterResolveOpenFlag : (OpenWrite) -> OpenWrite {
    /**
     * The input is ignored for these two fields: moved always false, wizardTv always true.
     */
    override fun invoke(it: OpenWrite): OpenWrite = it.copy(moved = false, wizardTv = true)
}

package tv.garverio.app

/** Named unknown-screen provider; fails for any key without a route. */
private object UnknownScreenProvider : (Any) -> Nothing {
    /**
     * Always throws IllegalStateException from error; the message embeds the key's toString.
     */
    override fun invoke(key: Any): Nothing = error("Unknown screen $key")
}

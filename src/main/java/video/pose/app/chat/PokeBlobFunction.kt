package video.pose.app.chat

/** Forwards [hexId] to [ChatSync.pokeBlob]. */
private class PokeBlobFunction(private val sync: ChatSync) : (String) -> Unit {
    /**
     * The result of pokeBlob is returned directly, so it must be Unit.
     */
    override fun invoke(hexId: String) = sync.pokeBlob(hexId)

}

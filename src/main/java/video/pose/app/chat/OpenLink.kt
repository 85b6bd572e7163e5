package video.pose.app.chat

/** Opens the link of a stored message if it decodes and passes validation. */
suspend fun openLink(model: ChatGraph.TalkViewModel, graph: ChatGraph, id: String) {
    val row = runCatching { graph.store.presentationMessage(id) }.getOrNull()
    // A missing row, failed decode, null link or non-null validation result all return without
    // opening.
    val link = row?.let {
        runCatching { ChatEnvelope.decodeEnvelope(it.envelope).link }.getOrNull()
            ?.takeIf { value -> ChatEnvelope.validateLink(value) == null }
    } ?: return
    model.openExternal(TalkLinks.openUrl(link))
}

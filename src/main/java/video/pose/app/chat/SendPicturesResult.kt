package video.pose.app.chat

import java.io.IOException

import video.pose.app.ui.talk.TalkPendingPicture

/**
 * Sends one picked picture, streaming it from its picked source; a pick whose source is gone fails.
 */
internal suspend fun ChatGraph.sendPicturesResult(
    model: ChatGraph.TalkViewModel,
    expected: Pair<String, Long>,
    sender: ChatComposer,
    pick: TalkPendingPicture,
): PictureSend {
    // A pick with no recorded source fails instead of throwing.
    val source = model.pickedSources[pick.id] ?: return PictureSend.FAILED
    // A null stream becomes an IOException, so the send fails rather than sending nothing.
    return model.pictureFrom(
        resolvable = true,
        expected = expected,
        gate = sender,
        openStream = { app.contentResolver.openInputStream(source) ?: throw IOException("no stream") },
    )
}

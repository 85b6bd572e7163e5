/*
 * Sends a batch of picked pictures and then any text, removing each picture from the picked list
 * as it goes out. If the batch stops, its pictures are cleared, the text is restored as a draft
 * and failure is reported.
 */
package video.pose.app.chat

import kotlinx.coroutines.flow.update
import video.pose.app.ui.talk.TalkDraftRestore
import video.pose.app.ui.talk.TalkNotice
import video.pose.app.ui.talk.TalkPendingPicture
import video.pose.app.ui.talk.TalkActions

internal suspend fun ChatGraph.sendPicturesBody(
    picks: List<TalkPendingPicture>,
    model: ChatGraph.TalkViewModel,
    text: String,
    actions: ChatGraphTalkActions,
    expected: Pair<String, Long>,
    sender: ChatComposer,
) {
    // The batch keeps going only while this composer and the selection at press are still current.
    val still: () -> Boolean = {
        !newWorkClosed() && composer === sender && model.selectionAtPress() == expected
    }
    // Runs once for each delivered picture, so the list shrinks and is republished as the batch
    // progresses.
    val onSent =
        onPictureSent@{ pick: TalkPendingPicture ->
            model.pickedSources.remove(pick.id)
            model.pickedPictures.update { pictures -> pictures.filterNot { it.id == pick.id } }
            model.publishPickedPictures()
        }
    val result = sendPictureBatch(picks, still, { pick -> sendPicturesResult(model, expected, sender, pick) }, onSent)

    if (result.stopped) {
        // Removes every picture of this batch from the visible list, whether it was sent or not.
        model.pickedPictures.update { pictures -> pictures.filterNot { pick -> picks.any { it.id == pick.id } } }
        model.publishPickedPictures()
        // After a stop the text is not sent; it goes back to the draft, stamped with the current
        // clock time.
        if (text.isNotEmpty()) model._model.update { it.copy(restoreDraft = TalkDraftRestore(clock(), text)) }
        model.notice(TalkNotice.PICTURE_FAILED)
        model.scheduleRefresh()
        return
    }
    if (text.isNotEmpty()) {
        actions.sendTextNow(text, expected, sender)
    }
    when {
        // A failure notice takes precedence over the size notice: with failed 1 and skipped 2,
        // only PICTURE_FAILED is shown.
        result.failed > 0 -> model.notice(TalkNotice.PICTURE_FAILED)
        result.skipped > 0 -> model.notice(TalkNotice.PICTURES_TOO_LARGE, result.skipped)
    }
    model.scheduleRefresh()
}

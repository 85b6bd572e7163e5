package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

/**
 * Selects [group] under the selection gate. Nothing happens when [group] is already the selected group and the
 * selection is not uncertain; otherwise [noOp] retires the review selection first, and the picked pictures are
 * cleared once the switch yields a result.
 */
internal suspend fun ChatGraph.selectGroup(group: String, noOp: Boolean, talk: ChatGraph.TalkViewModel) =
    selectionGate.withLock {
        val before = selectedGroup()
        // An uncertain selection re-runs the switch even when the group is unchanged.
        if (group != before || selectionUncertain) {
            if (noOp) sync.retireReviewSelection()
            // A null switch result keeps the picked pictures.
            if (talk.switchSelection(group) != null) talk.clearPickedPictures()
        }
    }

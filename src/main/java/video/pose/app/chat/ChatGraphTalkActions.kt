/*
 * Turns each Talk screen action into view model state changes, settings writes on the chat graph,
 * or coroutines launched in the graph's chat scope. Most sending actions run in the same order:
 * refuse when the chat is archived or new work is closed, read the selection once at the press,
 * capture the composer, then launch. When a send is refused, the typed words go back to the
 * composer through a draft restore. Draft restores and mention requests carry a token from the
 * graph's clock, so the screen clears one only when the token matches. Heavier work goes to
 * top-level functions in the chat package and to bodies on the graph.
 */
package video.pose.app.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import video.pose.app.chat.files.ChatFileSurface
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.ui.album.gallerySaveSupported
import video.pose.app.ui.talk.TalkActions
import video.pose.app.ui.talk.TalkDraftRestore
import video.pose.app.ui.talk.TalkMentionRequest
import video.pose.app.ui.talk.TalkNotice
import video.pose.app.ui.talk.TalkPendingPicture
import video.pose.app.ui.talk.schedule.scheduleRescheduleNotice

// The Talk screen's actions, bound to one chat graph and its view model.
internal class ChatGraphTalkActions(
    private val chatGraph: ChatGraph,
    private val viewModel: ChatGraph.TalkViewModel,
) : TalkActions {
    override fun sendText(text: String) = sendTextAction(text)

    override fun sendQuotedText(text: String, quote: ChatEnvelope.Quote) =
        sendTextAction(text, quote)

    override fun setVoiceQuote(quote: ChatEnvelope.Quote?) {
        // A null quote clears any quote set for the next voice message.
        chatGraph.voiceQuote = quote
    }

    override fun files(): ChatFileSurface? = viewModel.chatFiles

    override fun scheduleTemplates() = chatGraph.scheduleTemplates()

    override fun scheduleLastTemplate(): String? = chatGraph.settings.scheduleLastTemplate.value

    override fun setScheduleLastTemplate(id: String?) {
        chatGraph.settings.setScheduleLastTemplate(id)
    }

    override fun startTalk() {
        // refuseArchived returning true means the action is refused, so nothing is launched.
        if (viewModel.refuseArchived()) return
        chatGraph.chatScope.launch { startTalkWait(viewModel) }
    }

    override fun stopTalk() = viewModel.stopTalkNow()

    override fun playBacklog() {
        chatGraph.chatScope.launch { viewModel.playBacklog() }
    }

    override fun stopBacklog() {
        // The late-autoplay flag is read before the player is stopped, so the suppress decision
        // uses the state at the press.
        val lateRun = viewModel.lateAutoplay
        // A failing or missing player does not stop the flag reset and refresh below.
        runCatching { chatGraph.player?.stopBacklog() }
        viewModel.playingBacklog = false
        if (lateRun) viewModel.suppressLateRun()
        viewModel.scheduleRefresh()
    }

    override fun playVoice(id: String) {
        // Toggles: a press on the message that is already playing stops it; a different
        // message starts normally.
        if (viewModel.playingVoiceId == id) {
            stopVoice(id)
            return
        }
        chatGraph.chatScope.launch { viewModel.playVoice(id) }
    }

    override fun stopVoice(id: String) {
        val lateRun = viewModel.lateAutoplay
        // Voice playback is stopped through the same player call as the backlog.
        runCatching { chatGraph.player?.stopBacklog() }
        // compareAndSet: a late press never clears a different voice that is playing by now.
        viewModel.playing.compareAndSet(id, null)
        if (lateRun) viewModel.suppressLateRun()
        viewModel.scheduleRefresh()
    }

    override fun attachPicture(fromCamera: Boolean) {
        if (viewModel.refuseArchived()) return
        // The clock value goes with the request, so each press can be told apart from the one
        // before, even with the same camera flag.
        viewModel._pictureRequests.value =
            TalkPictureRequest(fromCamera, chatGraph.clock())
    }

    override fun removePendingPicture(id: String) {
        // A picture that is already sending is not removed.
        if (viewModel.pickedPictures.value.any { it.id == id && it.sending }) return
        // The source goes before the picture list, so a removed picture can never be sent.
        viewModel.pickedSources.remove(id)
        viewModel.pickedPictures.update { it.filterNot { p -> p.id == id } }
        // Republished after both removals, so the screen never shows a picture whose source is
        // gone.
        viewModel.publishPickedPictures()
    }

    override fun consumeDraftRestore(token: Long) {
        // Cleared only when the token matches: if restore 5 is shown and a newer restore 9
        // arrives, a late consumeDraftRestore(5) leaves 9 in place.
        viewModel._model.update { current ->
            if (current.restoreDraft?.token == token) current.copy(restoreDraft = null)
            else current
        }
    }

    override fun sendPictures(text: String) {
        // An archived chat gets its words back with no notice.
        if (viewModel.refuseArchived()) {
            restoreWords(text)
            return
        }
        // Only pictures not already sending are taken; if every picture is sending, this returns
        // without restoring the text or posting a notice.
        val picks = viewModel.pickedPictures.value.filterNot(TalkPendingPicture::sending)
        if (picks.isEmpty()) return
        // The selection is read once, at the press.
        val expected = if (chatGraph.newWorkClosed()) null else viewModel.selectionAtPress()
        if (expected == null) {
            restoreWords(text)
            viewModel.notice(TalkNotice.PICTURE_FAILED)
            return
        }
        // The composer is read once here; a null composer fails the same way as a missing
        // selection.
        val composer = chatGraph.composer
        if (composer == null) {
            restoreWords(text)
            viewModel.notice(TalkNotice.PICTURE_FAILED)
            return
        }
        // Marked as sending before the launch, so a second press cannot pick them up again.
        viewModel.pickedPictures.update { current ->
            current.map { p -> if (picks.any { it.id == p.id }) p.copy(sending = true) else p }
        }
        viewModel.publishPickedPictures()
        // The body gets the snapshot, the words, these actions and the selection read at the
        // press, not a later one.
        chatGraph.chatScope.launch { composer?.let { chatGraph.sendPicturesBody(picks, viewModel, text, this@ChatGraphTalkActions, expected, it) } }
    }

    internal suspend fun sendTextNow(
        text: String,
        expected: Pair<String, Long>,
        sender: ChatComposer?,
        quote: ChatEnvelope.Quote? = null,
    ) {
        // newWorkClosed is checked again under switchGate, because it may have closed between the
        // press and this coroutine. A null sender or a throwing sendText gives a null id.
        val id = chatGraph.switchGate.withLock {
            if (chatGraph.newWorkClosed()) null
            else runCatching { sender?.sendText(text, expected, quote) }.getOrNull()
        }
        // A null id counts as a failed send: the words go back with a TALK_FAILED notice. The
        // refresh runs in both cases.
        if (id == null) notSent(text)
        viewModel.scheduleRefresh()
    }

    private fun notSent(text: String) {
        restoreWords(text)
        viewModel.notice(TalkNotice.TALK_FAILED)
    }

    // Puts unsent words back into the composer.
    private fun restoreWords(text: String) {
        // Blank text, such as "  ", creates no restore, so the composer is never refilled with
        // whitespace.
        if (!text.isBlank()) {
            viewModel._model.update {
                // The clock value is the restore token that consumeDraftRestore later compares.
                it.copy(restoreDraft = TalkDraftRestore(chatGraph.clock(), text))
            }
        }
    }

    private fun sendTextAction(text: String, quote: ChatEnvelope.Quote? = null) {
        // An archived chat returns the words quietly. A closed or missing selection below returns
        // them with a TALK_FAILED notice.
        if (viewModel.refuseArchived()) {
            restoreWords(text)
            return
        }
        val expected = if (chatGraph.newWorkClosed()) null else viewModel.selectionAtPress()
        if (expected == null) {
            notSent(text)
            return
        }
        // Captured at the press and may be null; sendTextNow then reports the send as not sent.
        val sender = chatGraph.composer
        chatGraph.chatScope.launch { sendTextNow(text, expected, sender, quote) }
    }

    override fun attachRun() {
        if (viewModel.refuseArchived()) return
        viewModel._runPickRequests.value = TalkRunPickRequest(chatGraph.clock())
    }

    override fun openRun(run: ChatEnvelope.Run) {
        // Not refused for archived chats. The selection part is null when there is no selection at
        // the press.
        viewModel._runOpenRequests.value = TalkRunOpenRequest(
            run,
            chatGraph.clock(),
            viewModel.selectionAtPress()?.first,
        )
    }

    override fun summaries(): DaySummariesSurface = chatGraph.daySummaries

    override fun openComparison(messageId: String) {
        chatGraph.comparisonActions?.openComparison(messageId)
    }

    override fun onRowsSeen(ids: List<String>) {
        // The predicate accepts every row.
        viewModel.recordRowsSeen(ids) { true }
    }

    override fun markAllSeen(group: String, generation: Long, through: Long) {
        // A failure here is ignored, so the seen marking below still runs.
        runCatching { chatGraph.onVideoThreadsReadAll(group, generation, through) }
        // The current account scope is used only when it matches both group and generation.
        // Otherwise attempt and boundary are both null.
        val attempt = chatGraph.accountState?.scope?.takeIf {
            it.groupId == group && it.generation == generation
        }
        // The boundary snapshot is taken at the press, before the launch.
        val boundary = attempt?.let { chatGraph.accountState?.snapshotBoundary(it) }
        chatGraph.chatScope.launch { markAllSeen(viewModel, chatGraph, group, generation, through, attempt, boundary) }
    }

    override fun openPicture(blobId: String) {
        chatGraph.chatScope.launch { video.pose.app.chat.openPicture(chatGraph, blobId) }
    }

    override fun savePicture(blobId: String) {
        // Nothing happens where gallery saving is unsupported; the save itself runs on the IO
        // dispatcher.
        if (!gallerySaveSupported()) return
        chatGraph.chatScope.launch(Dispatchers.IO) { chatGraph.savePicture(blobId) }
    }

    override fun setListen(on: Boolean) {
        // Turning listen on clears any earlier focus loss before arming.
        if (on) chatGraph.focusLost = false
        // A fresh opt-in clears the ids that were kept from autoplay.
        if (on && !chatGraph.settings.talkListen.value) chatGraph.noAutoplayIds.clear()
        // Fenced before the setting changes, not after.
        if (!on) chatGraph.talkKeys.fence()
        chatGraph.settings.setTalkListen(on)
        // Off stops the talk service, ignoring any failure, and then all audio. On arms listening.
        if (on) chatGraph.armListen() else runCatching { TalkService.stop(chatGraph.app) }
        // Turning listen off stops all audio.
        if (!on) chatGraph.stopAudio()
        // updateWanted runs after the setting and service change, so it sees the new state.
        chatGraph.updateWanted()
        viewModel.scheduleRefresh()
    }

    override fun listenDisclosureSeen() {
        // The listen notice has been seen; arm now if listen is already on.
        chatGraph.focusLost = false
        // The disclosure is saved before arming, and armListen runs only when listen is already
        // on.
        chatGraph.settings.setTalkListenDisclosed()
        if (chatGraph.settings.talkListen.value) chatGraph.armListen()
        chatGraph.updateWanted()
        viewModel.scheduleRefresh()
    }

    override fun setNotify(on: Boolean) {
        // The notification is cancelled only when both kinds of alert are off. With notify off but
        // mention alerts on, it is scheduled again.
        chatGraph.settings.setTalkNotify(on)
        // Turning it off cancels the notification, unless mention alerts are still on.
        if (!on && !chatGraph.settings.talkMentionNotify.value) chatGraph.notifier.cancel()
        else chatGraph.scheduleNotification()
        viewModel.scheduleRefresh()
    }

    override fun setMentionNotify(on: Boolean) {
        chatGraph.settings.setTalkMentionNotify(on)
        // The same rule as setNotify, with the two settings swapped.
        if (!on && !chatGraph.settings.talkNotify.value) chatGraph.notifier.cancel()
        else chatGraph.scheduleNotification()
        viewModel.scheduleRefresh()
    }

    override fun onComposerChanged(nonEmpty: Boolean) {
        // An empty composer resets the typing gate and sends nothing.
        if (!nonEmpty) {
            chatGraph.typingGate.reset()
            return
        }
        val policy = chatGraph.remote
        // Typing is only signalled to a remote that advertises "signals".
        if ("signals" in policy.caps && chatGraph.typingGate.shouldSend(
                chatGraph.clock(),
                true,
                chatGraph.talkVisibleNow(),
            )
        ) {
            chatGraph.chatScope.launch { video.pose.app.chat.onComposerChanged(chatGraph) }
        }
    }

    override fun reportRead(through: Long) {
        // The predicate accepts every report.
        viewModel.reportReadNow(through) { true }
    }

    override fun loadReads() {
        // Both receipt actions do nothing when receipts are unsupported.
        if (!chatGraph.receiptsSupported()) return
        chatGraph.chatScope.launch { chatGraph.loadReads() }
    }

    override fun setShareRead(on: Boolean) {
        if (!chatGraph.receiptsSupported()) return
        // The new value is shown at once. The old value goes to the body with the new one.
        val prev = chatGraph.shareRead.value
        chatGraph.shareRead.value = on
        chatGraph.chatScope.launch { chatGraph.setShareReadBody(on, prev) }
    }

    override fun requestMention(device: String, card: Boolean) {
        // Device ids that do not match MENTION_ID are dropped with no notice.
        if (chatGraph.MENTION_ID.matches(device)) {
            viewModel._model.update {
                it.copy(mentionRequest = TalkMentionRequest(chatGraph.clock(), device, card))
            }
        }
    }

    override fun consumeMention(token: Long) {
        viewModel._model.update { model ->
            if (model.mentionRequest?.token == token) model.copy(mentionRequest = null) else model
        }
    }

    override fun setVoiceMentions(ids: List<String>) {
        // Invalid ids are dropped and duplicates removed, keeping first order, with at most 8
        // kept: ["a","a","b"] becomes ["a","b"].
        chatGraph.voiceMentions = ids.filter { chatGraph.MENTION_ID.matches(it) }.distinct().take(8)
    }

    override fun setReadAloud(on: Boolean) {
        chatGraph.settings.setTalkReadAloud(on)
        viewModel.scheduleRefresh()
    }

    override fun openNotificationSettings() {
        runCatching { video.pose.app.ui.openNotificationSettings(chatGraph.app) }
    }

    override fun acknowledgeNotice() {
        // The notice and its skipped-picture count are cleared together, so a count never outlives
        // its notice.
        viewModel._model.update { current ->
            current.copy(
                notice = null,
                noticePicturesSkipped = 0,
            )
        }
    }

    override fun refreshRoster() = chatGraph.sync.refreshRosterSoon()

    override fun react(messageId: String, emoji: String?) {
        // A null emoji is passed through to the composer unchanged.
        sendMetaAction(TalkNotice.TALK_FAILED) { composer, group, generation ->
            composer.react(messageId, emoji, group, generation)
        }
    }

    override fun editText(messageId: String, text: String) {
        sendMetaAction(TalkNotice.TALK_FAILED) { composer, group, generation ->
            editText(composer, group, generation, messageId, text)
        }
    }

    override fun setPinned(messageId: String, on: Boolean) {
        sendMetaAction(TalkNotice.TALK_FAILED) { composer, group, generation ->
            chatGraph.setPinnedBody(messageId, on, composer, group, generation)
        }
    }

    override fun sendSchedule(schedule: ChatSchedule.Schedule) {
        // Unlike text sends, a refusal here is silent: no notice, and no words are restored.
        if (chatGraph.newWorkClosed() || viewModel.refuseArchived()) return
        val expected = viewModel.selectionAtPress() ?: return
        val sender = chatGraph.composer ?: return
        chatGraph.chatScope.launch { chatGraph.sendScheduleBody(viewModel, sender, schedule, expected) }
    }

    override fun rescheduleSchedule(messageId: String, schedule: ChatSchedule.Schedule) {
        // scheduleRescheduleNotice maps the sent result to a notice for the refused case.
        sendMetaAction(TalkNotice.TALK_FAILED, ::scheduleRescheduleNotice) { composer, group, generation ->
            rescheduleSchedule(messageId, schedule, composer, group, generation)
        }
    }

    override fun cancelSchedule(messageId: String) {
        // The schedule is taken from the row in the current model; an unknown id, or a row with no
        // effective schedule, returns at once.
        val effective = viewModel._model.value.rows
            .firstOrNull { it.id == messageId }?.schedule?.effective ?: return
        // The cancel carries a Schedule rebuilt from the effective title, start, time zone and
        // activities.
        val schedule = ChatSchedule.Schedule(effective.title, effective.startMs, effective.tz, effective.activities)
        sendMetaAction(TalkNotice.TALK_FAILED, ::scheduleRescheduleNotice) { composer, group, generation ->
            cancelSchedule(composer, group, generation, messageId, schedule)
        }
    }

    /**
     * refused maps a sent result to an optional notice and shows none by default. Every guard
     * returns with no notice.
     */
    private fun sendMetaAction(
        failure: TalkNotice,
        refused: (ChatMeta.Sent) -> TalkNotice? = { null },
        send: suspend (ChatComposer, String, Long) -> ChatMeta.Sent,
    ) {
        if (chatGraph.newWorkClosed() || viewModel.refuseArchived()) return
        val expected = viewModel.selectionAtPress() ?: return
        val sender = chatGraph.composer ?: return
        // The selection and composer read at the press are passed in, so a later switch does not
        // change where the action goes.
        chatGraph.chatScope.launch { viewModel.sendMetaAction(expected, sender, send, refused) }
    }

    override fun loadOlder() {
        // The false-to-true swap lets only one older-page load start at a time; a second press
        // while loading returns here.
        if (!viewModel.olderLoading.compareAndSet(false, true)) return
        // The model flag shows loading before the coroutine starts.
        viewModel._model.update { it.copy(olderLoading = true) }
        chatGraph.chatScope.launch { viewModel.loadOlder(chatGraph) }
    }

    override fun setRoute(preference: TalkRoutePreference) {
        chatGraph.settings.setTalkRoute(preference)
        runCatching { chatGraph.player?.setRoute(preference) }
        // The label is recomputed from the current route device after the player has been told the
        // new preference.
        chatGraph.routeLabel.value = ChatGraph.routeLabelOf(chatGraph.routeDevice.value)
        viewModel.scheduleRefresh()
    }

    override fun setGain(gain: Float) {
        chatGraph.settings.setTalkGain(gain)
        // The player gets the gain read back from settings, not the raw argument, so it gets
        // whatever value the settings keep.
        runCatching { chatGraph.player?.setGain(chatGraph.settings.talkGain.value) }
        viewModel.scheduleRefresh()
    }

    override fun setMuteWhileRecording(on: Boolean) {
        chatGraph.settings.setTalkMuteWhileRecording(on)
        viewModel.scheduleRefresh()
    }

    override fun openHotspotSettings() {
        runCatching {
            // Starting an activity outside an activity context needs FLAG_ACTIVITY_NEW_TASK.
            chatGraph.app.startActivity(
                Intent("android.settings.WIFI_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.exceptionOrNull()?.let {
            // A refused start is reported and never thrown to the caller.
            chatGraph.report("event=chat wifi settings refused " + chatGraph.describe(it))
        }
    }

    override fun copyInviteCode() {
        val sheet = viewModel.inviteSheetGroup
        // The invite of the group the sheet was opened for; any invite when no sheet group is set.
        val invite = listOfNotNull(viewModel._rowInvite.value, viewModel._invite.value)
            .firstOrNull { sheet == null || it.group == sheet }
        // With no matching invite there is nothing to copy. Example: sheet group "g1", row invite
        // for "g2" and general invite for "g1" copies the "g1" code; with no sheet group, the row
        // invite wins.
        val code = invite?.code ?: return
        runCatching {
            // This return leaves copyInviteCode when the clipboard service is missing.
            val clipboard = chatGraph.app.getSystemService(ClipboardManager::class.java) ?: return
            clipboard.setPrimaryClip(ClipData.newPlainText("chat.example", code))
        }.exceptionOrNull()?.let {
            chatGraph.report("event=chat invite copy failed " + chatGraph.describe(it))
        }
    }

    override fun regenerateInvite(group: String) {
        viewModel.inGroupOrRow(group, { viewModel.regenerateInviteRow(group) }) {
            chatGraph.regenerateInviteRemote(viewModel, group)
        }
    }

    override fun requestInvite(group: String) {
        // The pending state and sheet group are set before the launch, so copyInviteCode already
        // filters by this group.
        viewModel._inviteRequest.value = InviteRequestState.PENDING
        viewModel.inviteSheetGroup = group
        chatGraph.chatScope.launch { video.pose.app.chat.requestInvite(chatGraph, viewModel, group) }
    }

    override fun requestChannelLink(group: String) {
        viewModel.inviteSheetGroup = group
        chatGraph.chatScope.launch { requestChannelLinkTask(chatGraph, group, viewModel) }
    }

    override fun addPairedPhone(group: String, device: String) {
        viewModel.inGroup(group) { chatGraph.talkViewModelAddPairedPhone(device, viewModel) }
    }

    override fun renameDevice(group: String, device: String, name: String?) {
        viewModel.inGroup(group) { chatGraph.renameDevice(group, device, name, viewModel) }
    }

    override fun removeMember(group: String, device: String) {
        viewModel.inGroup(group) { chatGraph.removeMember(group, device, viewModel) }
    }

    override fun join(code: String) {
        // The review selection is retired before the selection check, so it is retired even when
        // the join is then refused.
        chatGraph.sync.retireReviewSelection()
        // An explicit selection is noted for the account; a refused one stops here.
        val snapshot = chatGraph.creationIdentity()
        // No creation identity skips the check and lets the join go ahead.
        if (snapshot != null && !chatGraph.createIntents.noteExplicitSelection(snapshot.accountId)) return
        chatGraph.chatScope.launch { video.pose.app.chat.join(viewModel, code) }
    }

    override fun selectGroup(group: String) {
        val snapshot = chatGraph.creationIdentity()
        if (snapshot != null && !chatGraph.createIntents.noteExplicitSelection(snapshot.accountId)) return
        // Decided now, from the versioned selection: selecting the group that is already
        // selected changes nothing, unless the selection is uncertain.
        val noOp = !chatGraph.selectionUncertain && chatGraph.sync.reviewSelectionSnapshot()?.channelId == group
        // Unlike join, the review selection is retired only after the check passes and only when
        // the choice is not a no-op.
        if (!noOp) chatGraph.sync.retireReviewSelection()
        chatGraph.chatScope.launch { chatGraph.selectGroup(group, noOp, viewModel) }
    }

    override fun forwardMessage(id: String, group: String) {
        // The target group, not the current one, is checked for being archived.
        if (viewModel.refuseArchived(group)) return
        // The source scope is read at the press, not after a later switch.
        val source = chatGraph.accountState?.scope
        // With account state but no scope, nothing is forwarded; with no account state at all, a
        // null source is passed.
        if (chatGraph.accountState != null && source == null) return
        chatGraph.chatScope.launch { video.pose.app.chat.forwardMessage(viewModel, id, group, source) }
    }

    override fun leaveGroup(group: String) {
        // The review channel is retired at the press, before the leave runs.
        chatGraph.sync.retireReviewChannel(group)
        chatGraph.chatScope.launch { video.pose.app.chat.leaveGroup(chatGraph, viewModel, group) }
    }

    override fun leaveSelectedGroup(group: String?) {
        // No selected group means nothing to leave.
        if (group == null) return
        viewModel.inGroup(group) { video.pose.app.chat.leaveSelectedGroup(viewModel, group) }
    }

    override fun deleteChannel(group: String) {
        chatGraph.sync.retireReviewChannel(group)
        chatGraph.chatScope.launch { video.pose.app.chat.deleteChannel(chatGraph, viewModel, group) }
    }

    override fun archiveChannel(group: String, archived: Boolean) {
        chatGraph.chatScope.launch { video.pose.app.chat.archiveChannel(chatGraph, viewModel, group, archived) }
    }

    override fun hideChannel(group: String, hidden: Boolean) {
        chatGraph.chatScope.launch { video.pose.app.chat.hideChannel(chatGraph, viewModel, group, hidden) }
    }

    override fun loadVisibility(group: String) {
        chatGraph.chatScope.launch { viewModel.loadVisibility(group) }
    }

    override fun setChannelPublic(group: String, isPublic: Boolean) {
        chatGraph.chatScope.launch { chatGraph.setChannelPublicBody(viewModel, group, isPublic) }
    }

    override fun browseChannels(query: String) = viewModel.browse(query, false)

    override fun moreChannels() = viewModel.browse(viewModel._directory.value.query, true)

    override fun joinPublicChannel(group: String) {
        chatGraph.sync.retireReviewSelection()
        // The same selection check as join.
        val snapshot = chatGraph.creationIdentity()
        if (snapshot != null && !chatGraph.createIntents.noteExplicitSelection(snapshot.accountId)) return
        chatGraph.chatScope.launch { video.pose.app.chat.joinPublicChannel(viewModel, group) }
    }

    override fun loadMessageStatus(id: String) {
        chatGraph.chatScope.launch { video.pose.app.chat.loadMessageStatus(viewModel, chatGraph, id) }
    }

    override fun deleteEntries(refs: List<EntryRef>, group: String) {
        // Deletion is refused for an archived group and runs at once, with no launch.
        if (viewModel.refuseArchived(group)) return
        viewModel.entries.delete(refs, group)
    }

    override fun chatBin(): ChatBinSource = viewModel.entries

    override fun shareMessage(id: String) {
        // Same as forward: the source scope is read at the press.
        val source = chatGraph.accountState?.scope
        if (chatGraph.accountState != null && source == null) return
        chatGraph.chatScope.launch { shareMessageWait(viewModel, id, source) }
    }

    override fun openLink(id: String) {
        chatGraph.chatScope.launch { video.pose.app.chat.openLink(viewModel, chatGraph, id) }
    }

    override fun openUrl(url: String) {
        // Only web links are opened; any other scheme is ignored.
        if (!url.startsWith("https://", ignoreCase = true) && !url.startsWith("http://", ignoreCase = true)) return
        chatGraph.chatScope.launch { video.pose.app.chat.openUrl(viewModel, url) }
    }

    override fun createChannel(name: String) {
        chatGraph.sync.retireReviewSelection()
        val identity = chatGraph.creationIdentity()
        // No creation identity ends with a CREATE_FAILED notice; the identity read here goes to
        // the launched creation.
        if (identity == null) {
            viewModel.notice(TalkNotice.CREATE_FAILED)
            return
        }
        chatGraph.chatScope.launch { video.pose.app.chat.createChannel(chatGraph, viewModel, name, identity) }
    }

    override fun renameGroup(group: String, name: String) {
        viewModel.inGroupOrRow(
            group,
            { renameGroupTask(chatGraph, group, name, this, viewModel) },
            { renameGroupWithStateTask(chatGraph, group, name, this, viewModel) },
        )
    }
}

/*
 * Wraps another TalkActions and routes every call to it, but checks the supplied valid() predicate
 * first for nine actions: sending text, pictures or quoted text, attaching a picture or run,
 * sharing, forwarding, deleting entries and starting talk. When the predicate returns false, those
 * calls are dropped and inner never sees them. All other calls, including stopping talk or
 * playback, editing and scheduled sends, go to inner unconditionally. No state is kept here; the
 * predicate is the only link to whatever decides validity.
 */
package video.pose.app.ui.calls

import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.EntryRef
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.ui.talk.TalkActions

/** A talk-surface action object that forwards its sending, attaching, talk-start, delete, share and
 *  forward actions to [inner] only while [valid] returns true. Delegates everything else straight through. */
internal class GuardedActions(private val inner: TalkActions, private val valid: () -> Boolean) : TalkActions {
    /**
     * valid() is evaluated fresh on every gated call, not once at construction, so the gate
     * follows the current state at the moment of the tap. A false result drops the call silently:
     * nothing is queued, retried or reported back to the caller.
     */
    override fun sendText(text: String) { if (valid()) inner.sendText(text) }
    override fun sendPictures(text: String) { if (valid()) inner.sendPictures(text) }
    /**
     * The fromCamera flag passes through unchanged, so both camera and gallery attaches are
     * blocked together when valid() is false.
     */
    override fun attachPicture(fromCamera: Boolean) { if (valid()) inner.attachPicture(fromCamera) }
    override fun attachRun() { if (valid()) inner.attachRun() }
    /**
     * Share and forward get the same gate as sending. The target group passes through to inner
     * untouched, and an invalid state drops the call before any id is looked at.
     */
    override fun shareMessage(id: String) { if (valid()) inner.shareMessage(id) }
    override fun forwardMessage(id: String, group: String) { if (valid()) inner.forwardMessage(id, group) }
    /**
     * From here on, expression bodies delegate with no check, so each call runs whatever valid()
     * returns and hands back whatever inner returns.
     */
    override fun acknowledgeNotice() = inner.acknowledgeNotice()
    override fun addPairedPhone(group: String, device: String) = inner.addPairedPhone(group, device)
    override fun archiveChannel(group: String, archived: Boolean) = inner.archiveChannel(group, archived)
    override fun browseChannels(query: String) = inner.browseChannels(query)
    override fun cancelSchedule(messageId: String) = inner.cancelSchedule(messageId)
    override fun chatBin() = inner.chatBin()
    override fun consumeDraftRestore(token: Long) = inner.consumeDraftRestore(token)
    override fun consumeMention(token: Long) = inner.consumeMention(token)
    override fun copyInviteCode() = inner.copyInviteCode()
    override fun createChannel(name: String) = inner.createChannel(name)
    override fun deleteChannel(group: String) = inner.deleteChannel(group)
    /**
     * Deletion is gated as a whole. When valid() is true, the refs list is passed exactly as
     * given, so an empty list still reaches inner.
     */
    override fun deleteEntries(refs: List<EntryRef>, group: String) { if (valid()) inner.deleteEntries(refs, group) }
    /**
     * Editing an existing message is not gated, so edits still reach inner while new sends are
     * being dropped.
     */
    override fun editText(messageId: String, text: String) = inner.editText(messageId, text)
    override fun files() = inner.files()
    override fun hideChannel(group: String, hidden: Boolean) = inner.hideChannel(group, hidden)
    override fun join(code: String) = inner.join(code)
    override fun joinPublicChannel(group: String) = inner.joinPublicChannel(group)
    override fun leaveGroup(group: String) = inner.leaveGroup(group)
    override fun leaveSelectedGroup(group: String?) = inner.leaveSelectedGroup(group)
    override fun listenDisclosureSeen() = inner.listenDisclosureSeen()
    override fun loadMessageStatus(id: String) = inner.loadMessageStatus(id)
    override fun loadOlder() = inner.loadOlder()
    override fun loadReads() = inner.loadReads()
    override fun loadVisibility(group: String) = inner.loadVisibility(group)
    override fun markAllSeen(group: String, generation: Long, through: Long) = inner.markAllSeen(group, generation, through)
    override fun moreChannels() = inner.moreChannels()
    override fun onComposerChanged(nonEmpty: Boolean) = inner.onComposerChanged(nonEmpty)
    override fun onRowsSeen(ids: List<String>) = inner.onRowsSeen(ids)
    override fun openComparison(messageId: String) = inner.openComparison(messageId)
    override fun openHotspotSettings() = inner.openHotspotSettings()
    override fun openLink(id: String) = inner.openLink(id)
    override fun openNotificationSettings() = inner.openNotificationSettings()
    override fun openPicture(blobId: String) = inner.openPicture(blobId)
    override fun openRun(run: ChatEnvelope.Run) = inner.openRun(run)
    override fun openUrl(url: String) = inner.openUrl(url)
    override fun playBacklog() = inner.playBacklog()
    override fun playVoice(id: String) = inner.playVoice(id)
    override fun react(messageId: String, emoji: String?) = inner.react(messageId, emoji)
    override fun refreshRoster() = inner.refreshRoster()
    override fun regenerateInvite(group: String) = inner.regenerateInvite(group)
    override fun removeMember(group: String, device: String) = inner.removeMember(group, device)
    override fun removePendingPicture(id: String) = inner.removePendingPicture(id)
    override fun renameDevice(group: String, device: String, name: String?) = inner.renameDevice(group, device, name)
    override fun renameGroup(group: String, name: String) = inner.renameGroup(group, name)
    override fun reportRead(through: Long) = inner.reportRead(through)
    override fun requestChannelLink(group: String) = inner.requestChannelLink(group)
    override fun requestInvite(group: String) = inner.requestInvite(group)
    override fun requestMention(device: String, card: Boolean) = inner.requestMention(device, card)
    override fun rescheduleSchedule(messageId: String, schedule: ChatSchedule.Schedule) = inner.rescheduleSchedule(messageId, schedule)
    override fun savePicture(blobId: String) = inner.savePicture(blobId)
    override fun scheduleLastTemplate() = inner.scheduleLastTemplate()
    override fun scheduleTemplates() = inner.scheduleTemplates()
    override fun selectGroup(group: String) = inner.selectGroup(group)
    /**
     * Quoted sends follow the same rule as sendText: checked once per call and dropped entirely
     * when invalid. The quote object is not inspected here.
     */
    override fun sendQuotedText(text: String, quote: ChatEnvelope.Quote) { if (valid()) inner.sendQuotedText(text, quote) }
    /**
     * Scheduled sends are not gated, unlike the immediate sends above, so they reach inner
     * whatever valid() returns.
     */
    override fun sendSchedule(schedule: ChatSchedule.Schedule) = inner.sendSchedule(schedule)
    override fun setChannelPublic(group: String, isPublic: Boolean) = inner.setChannelPublic(group, isPublic)
    override fun setGain(gain: Float) = inner.setGain(gain)
    override fun setListen(on: Boolean) = inner.setListen(on)
    override fun setMentionNotify(on: Boolean) = inner.setMentionNotify(on)
    override fun setMuteWhileRecording(on: Boolean) = inner.setMuteWhileRecording(on)
    override fun setNotify(on: Boolean) = inner.setNotify(on)
    override fun setPinned(messageId: String, on: Boolean) = inner.setPinned(messageId, on)
    override fun setReadAloud(on: Boolean) = inner.setReadAloud(on)
    override fun setRoute(preference: TalkRoutePreference) = inner.setRoute(preference)
    override fun setScheduleLastTemplate(id: String?) = inner.setScheduleLastTemplate(id)
    override fun setShareRead(on: Boolean) = inner.setShareRead(on)
    override fun setVoiceMentions(ids: List<String>) = inner.setVoiceMentions(ids)
    override fun setVoiceQuote(quote: ChatEnvelope.Quote?) = inner.setVoiceQuote(quote)
    /**
     * Only starting talk is gated. The matching stop below always goes through.
     */
    override fun startTalk() { if (valid()) inner.startTalk() }
    override fun stopBacklog() = inner.stopBacklog()
    /**
     * Because stopTalk skips the check, a talk started while valid() was true can still be stopped
     * after it turns false. The same holds for stopBacklog and stopVoice around it.
     */
    override fun stopTalk() = inner.stopTalk()
    override fun stopVoice(id: String) = inner.stopVoice(id)
    override fun summaries() = inner.summaries()
}

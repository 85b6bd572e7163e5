/*
 * Declares the actions the talk screen raises for groups, push-to-talk, messaging, settings,
 * channels and schedules. Members without a body must be implemented. Each member with a body
 * either does nothing, returns null, or, for sendQuotedText, falls back to sendText. An
 * implementation can therefore override only what it supports, and callers must treat a null
 * surface getter as the feature being absent.
 */
package video.pose.app.ui.talk

import video.pose.app.chat.ChatBinSource
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.EntryRef
import video.pose.app.chat.ScheduleTemplateRepository
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.chat.files.ChatFileSurface
import video.pose.app.summary.DaySummariesSurface

interface TalkActions {
    // --- Navigation + group ---
    fun acknowledgeNotice()

    fun join(code: String)

    fun addPairedPhone(
        group: String,
        device: String,
    )

    fun selectGroup(group: String)

    fun requestInvite(group: String)

    fun regenerateInvite(group: String)

    fun copyInviteCode()

    fun renameGroup(
        group: String,
        name: String,
    )

    fun removeMember(
        group: String,
        device: String,
    )

    fun leaveGroup(group: String)

    /**
     * Unlike leaveGroup, the group here may be null, so callers can pass along whatever is
     * currently selected, even nothing; how null is handled is left to the implementation.
     */
    fun leaveSelectedGroup(group: String?)

    // --- Talk + audio ---
    fun startTalk()

    fun stopTalk()

    fun attachRun()

    fun openRun(run: ChatEnvelope.Run)

    // --- Messaging ---
    fun sendText(text: String)

    fun attachPicture(fromCamera: Boolean)

    fun openPicture(blobId: String)

    /**
     * Default no-op: a save, like a call to any other member with an empty body, is silently
     * dropped unless overridden.
     */
    fun savePicture(blobId: String) {}

    fun playVoice(id: String)

    fun stopVoice(id: String)

    fun playBacklog()

    fun stopBacklog()

    fun react(
        messageId: String,
        emoji: String?,
    ) {}

    fun editText(
        messageId: String,
        text: String,
    ) {}

    fun setPinned(
        messageId: String,
        on: Boolean,
    ) {}

    /**
     * Receives only whether the composer holds text, never the text itself.
     */
    fun onComposerChanged(nonEmpty: Boolean) {}

    fun reportRead(through: Long) {}

    fun loadReads() {}

    fun setShareRead(on: Boolean) {}

    // --- Settings, links and channels ---
    fun onRowsSeen(ids: List<String>)

    fun openLink(id: String) {}

    fun openUrl(url: String) {}

    fun consumeMention(token: Long) {}

    /**
     * card defaults to false, so a caller can pass only the device.
     */
    fun requestMention(
        device: String,
        card: Boolean = false,
    ) {}

    fun renameDevice(
        group: String,
        device: String,
        name: String?,
    ) {}

    fun refreshRoster() {}

    fun setMuteWhileRecording(on: Boolean)

    fun setNotify(on: Boolean)

    fun setMentionNotify(on: Boolean) {}

    fun setVoiceMentions(ids: List<String>) {}

    fun setListen(on: Boolean)

    fun setReadAloud(on: Boolean)

    fun setRoute(preference: TalkRoutePreference)

    fun listenDisclosureSeen()

    /**
     * The interface sets no range for gain; any bounds are up to the implementation.
     */
    fun setGain(gain: Float)

    fun openNotificationSettings()

    fun openHotspotSettings()

    fun requestChannelLink(group: String) {}

    fun deleteChannel(group: String) {}

    fun archiveChannel(
        group: String,
        archived: Boolean,
    ) {}

    fun hideChannel(
        group: String,
        hidden: Boolean,
    ) {}

    fun loadVisibility(group: String) {}

    fun setChannelPublic(
        group: String,
        on: Boolean,
    ) {}

    /** An empty query lists all public channels. */
    fun browseChannels(query: String) {}

    /** Loads the next page of the public channel listing. */
    fun moreChannels() {}

    fun joinPublicChannel(group: String) {}

    fun createChannel(name: String) {}

    fun loadMessageStatus(id: String) {}

    fun deleteEntries(
        refs: List<EntryRef>,
        group: String,
    ) {}

    /** The chat-bin source, or null when there is none. */
    fun chatBin(): ChatBinSource? = null

    fun shareMessage(id: String) {}

    fun forwardMessage(
        id: String,
        group: String,
    ) {}

    fun openComparison(messageId: String) {}

    fun loadOlder() {}

    /**
     * Null by default, as are summaries and both schedule template getters, so every caller needs
     * a path for the surface being absent.
     */
    fun files(): ChatFileSurface? = null

    /**
     * Default no-op; the group, generation and through values are all passed on together to an
     * override.
     */
    fun markAllSeen(
        group: String,
        generation: Long,
        through: Long,
    ) {}

    fun summaries(): DaySummariesSurface? = null

    /** The saved schedule templates, or null when there are none. */
    fun scheduleTemplates(): ScheduleTemplateRepository? = null

    /** The id of the last used schedule template. */
    fun scheduleLastTemplate(): String? = null

    fun setScheduleLastTemplate(id: String?) {}

    /** Sends the staged pictures together with the text. */
    fun sendPictures(text: String) {}

    /** Drops one staged composer picture. */
    fun removePendingPicture(id: String) {}

    /** Retires the composer-draft restore token once it has been applied. */
    fun consumeDraftRestore(token: Long) {}

    /** By default the quote is dropped and only the text is sent. */
    fun sendQuotedText(
        text: String,
        quote: ChatEnvelope.Quote,
    ) {
        // The text therefore goes out by the implementation's plain send path, and an
        // implementation must override this method to keep the quote.
        sendText(text)
    }

    fun sendSchedule(schedule: ChatSchedule.Schedule) {}

    fun rescheduleSchedule(
        messageId: String,
        schedule: ChatSchedule.Schedule,
    ) {}

    /**
     * Rescheduling and cancelling find the schedule by message id, while sendSchedule takes only
     * the schedule.
     */
    fun cancelSchedule(messageId: String) {}

    fun setVoiceQuote(quote: ChatEnvelope.Quote?) {}
}

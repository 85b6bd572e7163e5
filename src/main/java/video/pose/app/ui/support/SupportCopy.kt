/*
 * Supplies the Support chat screen's visible strings, each given to t as an English and Chinese
 * pair, so callers ask for text by meaning and never hold literals. Most members are fixed labels.
 * The rest turn an ActionCard's fields into text: state picks a status line from the card's
 * CardRender, tool and verb name the action from its tool string, why and settingLabel add detail
 * lines, and failed turns a server error code into a reason. Unmatched strings fall back to a
 * generic label or to null, so cards with unlisted codes still render. The object has no fields.
 */
package video.pose.app.ui.support

import video.pose.app.support.ActionCard
import video.pose.app.support.CardRender
import video.pose.app.ui.KEEP_SCREEN_ON_LABEL
import video.pose.app.ui.t
import video.pose.core.i18n.Langs

/**
 * Every visible Support string, bilingual.
 */
object SupportCopy {
    /**
     * Header title of the Support screen; sub and scope supply the lines under it.
     */
    fun title(): String = t("Support", "客服")

    // Subtitle marking the support agent as AI.
    fun sub(): String =
        t("AI · ask anything", "AI · 随时提问")

    fun helpLink(): String = t("Need help?", "需要帮助？")

    /**
     * The signedIn flag picks between two header lines: one says the agent can act for the user,
     * the other limits it to sign-in help.
     */
    fun scope(signedIn: Boolean): String = if (signedIn) t("AI support · can act for you", "AI 客服 · 可帮你操作")
        else t("AI support · sign-in help", "AI 客服 · 登录问题")

    /**
     * Short privacy line; disclosureDetails holds the full text behind the Details label.
     */
    fun disclosure(): String =
        t("Chat and account info go to the AI", "对话和账号信息会发送给 AI")

    fun details(): String = t("Details", "详情")
    fun placeholder(): String = t("Describe the problem…", "描述你的问题…")

    // Suggested-question chips.
    fun chipCode(): String = t("No code arrives", "登录收不到验证码")
    /**
     * Each chip label is the text of a ready-made question, so it is worded as the user would ask
     * it.
     */
    fun chipUpload(): String = t("A video did not upload", "视频没有上传")
    fun chipDemo(): String = t("How to save to Public", "怎么把视频存到公众媒体")
    fun chipPassword(): String = t("Forgot password", "忘记密码")
    fun chipInstall(): String = t("Install or update failed", "安装或更新失败")

    // ── States and consequence copy ─────────────────────────────────

    fun stopAnswer(): String = t("Stop response", "停止回答")
    /**
     * Send and stopAnswer label the composer button in its idle and streaming states.
     */
    fun send(): String = t("Send", "发送")
    fun mic(): String = t("Voice input", "语音输入")
    fun micStop(): String = t("Stop voice input", "结束语音输入")
    /**
     * Shown when the microphone permission is missing, in place of starting voice input.
     */
    fun micOff(): String = t("Microphone is off for pose.video", "pose.video 没有麦克风权限")
    fun micTooMany(): String = t("Too many voice inputs · try again soon", "语音输入太频繁，稍后再试")
    /**
     * The 30-second figure is fixed text; nothing in this object measures a recording.
     */
    fun micTooLong(): String = t("Too long · keep it under 30 s", "太长了，请控制在 30 秒内")
    fun micUnheard(): String = t("Didn't catch that", "没听清")
    fun micFailed(): String = t("Voice input failed · try again", "语音输入失败，请重试")

    /**
     * Progress labels: stageLook while the agent is looking things up, stageAct while it carries
     * out an action.
     */
    fun stageLook(): String = t("Looking…", "正在查看…")
    fun stageAct(): String = t("Working…", "正在处理…")

    /**
     * Also returned by state for PENDING cards, so a pending card and its prompt read the same.
     */
    fun awaitTap(): String = t("Waiting for you", "等待你确认")
    /**
     * The five-minute figure is fixed text; expiry itself is reported through CardRender.EXPIRED.
     */
    fun expires(): String = t("Valid for 5 minutes", "5 分钟内有效")
    fun byAi(): String = t("Done by AI", "由 AI 执行")
    fun undo(): String = t("Undo", "撤销")
    fun cancel(): String = t("Cancel", "取消")

    /**
     * askAgain and wrongDevice are the status lines state returns for ASK_AGAIN and WRONG_DEVICE
     * cards.
     */
    fun askAgain(): String = t("Ask again on this device", "在这台设备上重新询问")
    fun wrongDevice(): String = t("Confirm on the original device", "在原设备确认")

    /**
     * Returned inside failed for the guide_only code, where the user has to do the step in the
     * app.
     */
    fun guideOnly(): String = t("Do this in the app", "需要你在应用里操作")
    /**
     * Shared by the recording_active and recording_live failure codes.
     */
    fun recordingBusy(): String = t("Recording · try later", "录制中，稍后再试")

    /**
     * Returned for the use_sign_out code; it gives the menu path rather than doing the sign-out.
     */
    fun useSignOut(): String = t("Settings › Account › Sign out", "设置 › 账号 › 登出")
    /**
     * Reason text for the undo_conflict failure code.
     */
    fun undoConflict(): String = t("Changed since", "已被修改")

    fun contactHuman(): String = t("Contact a person", "联系人工")
    /**
     * Explains what Contact a person sends, shown before the user confirms.
     */
    fun escalateLine(): String =
        t("Sends this chat, actions taken and device info to support.", "会把这次对话、已执行操作和设备信息发给客服。")

    fun email(): String = t("Email", "邮箱")
    fun attachLogs(): String = t("Attach app logs", "附上应用日志")
    fun preview(): String = t("Preview", "查看内容")
    fun escalated(): String =
        t("Sent to a person · reply by email", "已转给人工，会通过邮件回复你")
    /**
     * The limit of three is fixed text; the count is not kept here.
     */
    fun errTooMany(): String = t("Sent 3 today · try tomorrow", "今天已发送 3 次，请明天再试")
    fun errEmail(): String = t("Enter a valid email", "请输入有效邮箱")
    fun errMail(): String = t("Mail unavailable · try later", "邮件暂时无法发送，稍后再试")
    /**
     * Generic network failure, used where the server cannot be reached at all.
     */
    fun errConnection(): String =
        t(
            "Can't reach the server. Check your connection and try again.",
            "无法连接服务器，请检查网络后重试。",
        )

    /**
     * Shown in place of the chat when the server has AI support turned off.
     */
    fun disabled(): String = t("AI support is off on this server", "此服务器未开启 AI 客服")

    fun connecting(): String = t("Connecting…", "连接中…")
    fun clear(): String = t("Clear conversation", "清空对话")

    // Shown when there is no network.
    fun offline(): String = t("Offline", "离线")

    /**
     * Per-message delivery states, with retry as the action beside notSent or error.
     */
    fun stopped(): String = t("Stopped", "已停止")
    fun notSent(): String = t("Not sent", "未发送")
    fun error(): String = t("Something went wrong", "出错了")
    fun retry(): String = t("Retry", "重试")

    // Daily question limit reached.
    fun tooMany(): String = t("Too many questions today", "今天问得太多了")

    // Accessibility labels for the header controls.
    fun options(): String = t("Support options", "客服选项")
    /**
     * Back and options are accessibility labels for header icons rather than visible captions.
     */
    fun back(): String = t("Back", "返回")

    fun loadMore(): String = t("Load more", "加载更多")
    fun loading(): String = t("Loading…", "加载中…")
    fun ok(): String = t("OK", "好")

    /**
     * Long form of disclosure: what is sent to answer, when a person sees it, and how long chats
     * are kept.
     */
    fun disclosureDetails(): String =
        t(
            "Your messages, your account card (name, email, devices, channels) and the results of actions go to Anthropic's Claude to answer. Nothing is sent to a person until you tap Send under Contact a person. Conversations are kept 90 days; clear them any time.",
            "你的消息、账号卡片（名字、邮箱、设备、频道）和操作结果会发送给 Anthropic 的 Claude 来回答。只有在「联系人工」里点「发送」后，内容才会发给人工客服。对话保留 90 天，可随时清空。",
        )

    /** Status line for an action card in the given render state. */
    fun state(render: CardRender, card: ActionCard): String = when (render) {
        // This when has no else branch, so a new CardRender value must be given a line here before
        // the code compiles.
        CardRender.PENDING -> awaitTap()
        // Both in-flight states show one label, so the user sees no change when a running action
        // is dispatched.
        CardRender.RUNNING, CardRender.DISPATCHED -> t("Working…", "处理中…")
        // Finished cards take their headline from titleKey, e.g. titleKey "factForgotten" gives
        // "Forgotten", any other key gives "Done".
        CardRender.DONE -> doneTitle(card)
        // The card's code picks the reason, e.g. code "too_many" gives "Failed · Too many tries ·
        // wait a minute", and a null code gives plain "Failed".
        CardRender.FAILED -> failed(card.code)
        CardRender.UNDONE -> t("Undone", "已撤销")
        CardRender.CANCELLED -> t("Cancelled", "已取消")
        // An expired card whose code is target_changed says the target changed, not just that time
        // ran out.
        CardRender.EXPIRED ->
            if (card.code == "target_changed") t("Target changed", "目标已变化")
            else t("Expired", "已过期")
        // The outcome is not known on this device, so the line asks the user to reopen and check.
        CardRender.UNKNOWN -> t("Unknown · reopen to check", "未知 · 重新打开确认")
        CardRender.ASK_AGAIN -> askAgain()
        CardRender.WRONG_DEVICE -> wrongDevice()
    }

    /** The headline of a finished card, by its title key. */
    private fun doneTitle(card: ActionCard): String = when (card.titleKey) {
        "factRemembered" -> t("Remembered", "已记住")
        "factForgotten" -> t("Forgotten", "已忘记")
        "summaryEdited" -> t("Summary edited", "已修改总结")
        "summaryRestored" -> t("Summary restored", "已恢复总结")
        else -> t("Done", "已完成")
    }

    /**
     * Failure line, with the reason appended when the code is known.
     */
    fun failed(code: String?): String {
        // A null or unlisted code gives a null reason. Some codes share text: recording_active and
        // recording_live, and likewise signed_in_required and principal_changed.
        val reason = when (code) {
            "too_many" -> t("Too many tries · wait a minute", "操作太频繁，请稍后再试")
            "signed_in_required" -> t("Sign in again", "需要重新登录")
            "recording_active" -> recordingBusy()
            "recording_live" -> recordingBusy()
            "target_changed" -> t("Target changed", "目标已变化")
            "action_expired" -> t("Expired", "已过期")
            "use_sign_out" -> useSignOut()
            "principal_changed" -> t("Sign in again", "需要重新登录")
            "undo_conflict" -> undoConflict()
            "guide_only" -> guideOnly()
            else -> null
        }
        // The reason goes to t as a named "reason" pair beside templates holding a {reason} slot.
        // Without a reason the bare "Failed" label is returned.
        return reason?.let { t("Failed · {reason}", "失败 · {reason}", "reason" to it) }
            ?: t("Failed", "失败")
    }

    /**
     * Card title: the server's [ActionCard.title] when present, else a label for the tool name,
     * else a generic "Action".
     */
    fun tool(card: ActionCard): String = card.title ?: when (card.tool) {
        "rename_channel" -> t("Rename channel", "频道改名")
        "set_channel_visibility" -> t("Channel visibility", "频道可见性")
        "archive_channel" -> t("Archive channel", "归档频道")
        "delete_channel" -> t("Delete channel", "删除频道")
        "restore_channel" -> t("Restore channel", "恢复频道")
        "leave_channel" -> t("Leave channel", "退出频道")
        "rename_run" -> t("Rename", "改名")
        "delete_voiceover" -> t("Delete voice-over", "删除讲解")
        "rerun_transcription" -> t("Transcribe again", "重新转写")
        "resend_code" -> t("Resend code", "重发验证码")
        "recover_password" -> t("Recover password", "找回密码")
        "set_display_name" -> t("Change name", "改名字")
        "remove_password" -> t("Remove password", "移除密码")
        "unlink_google" -> t("Unlink Google", "解绑 Google")
        "remove_device" -> t("Remove device", "移除设备")
        "rename_this_device" -> t("Rename this phone", "本机改名")
        "remove_member" -> t("Remove member", "移除成员")
        "save_to_demos" -> t("Save to Public", "存到公众媒体")
        "delete_demo" -> t("Delete public video", "删除公众媒体视频")
        "retry_upload" -> t("Retry upload", "重试上传")
        "remember_fact" -> t("Remember", "记住")
        "remember" -> t("Remember", "记住")
        "forget_fact" -> t("Forget", "忘记")
        "forget" -> t("Forget", "忘记")
        "edit_summary" -> t("Edit summary", "修改总结")
        "edit" -> t("Edit summary", "修改总结")
        "restore_summary_version" -> t("Restore summary", "恢复总结")
        "set_setting" -> t("Change setting", "修改设置")
        else -> t("Action", "操作")
    }

    /**
     * Label for a `set_setting` target, or null for any other tool or an unknown key.
     */
    fun settingLabel(card: ActionCard): String? = if (card.tool == "set_setting") when (card.target.firstOrNull()) {
        "talk.listen" -> t("Listen", "收听")
        "talk.readAloud" -> t("Read texts aloud", "朗读文字")
        "talk.notify" -> t("Message notifications", "消息通知")
        "keepScreenOn" -> KEEP_SCREEN_ON_LABEL
        "appearance" -> t("Appearance", "外观")
        "language" -> t("Language", "语言")
        "review.layout" -> t("Media layout", "媒体布局")
        else -> null
    } else null

    /**
     * Known values are translated, language codes show their native name, anything else
     * shows as sent.
     */
    fun settingValue(value: String): String = when (value) {
        "true" -> t("On", "开")
        "false" -> t("Off", "关")
        "system" -> t("Follow system", "跟随系统")
        "light" -> t("Light", "浅色")
        "dark" -> t("Dark", "深色")
        "grid" -> t("Grid", "网格")
        "list" -> t("List", "列表")
        else -> if (Langs.isLang(value)) Langs.native(value) else value
    }

    /** The verb on the write button. */
    fun verb(card: ActionCard): String = when (card.tool) {
        "delete_channel", "delete_demo", "delete_voiceover" -> t("Delete", "删除")
        "archive_channel" -> t("Archive", "归档")
        "remove_password", "remove_member", "remove_device" -> t("Remove", "移除")
        "leave_channel" -> t("Leave", "退出")
        "unlink_google" -> t("Unlink", "解绑")
        "restore_channel" -> t("Restore", "恢复")
        "save_to_demos" -> t("Publish", "公开")
        "rename_run", "rename_channel", "rename_this_device", "set_display_name" -> t("Rename", "改名")
        else -> t("Change", "修改")
    }

    /** Whether the card's tool is one of the destructive ones. */
    fun destructive(card: ActionCard): Boolean = card.tool in setOf(
        "delete_channel", "delete_demo", "delete_voiceover", "archive_channel",
        "leave_channel", "remove_password", "remove_member", "remove_device", "unlink_google",
    )

    /**
     * Consequence line: from the declared consequence key, else from the tool name, else none.
     */
    fun why(card: ActionCard): String? = whyKey(card.consequenceKey) ?: when (card.tool) {
        "delete_channel" -> deleteChannel()
        "remove_member" -> removeMember()
        "remove_device" -> removeDevice()
        "leave_channel" -> leaveAll()
        else -> null
    }

    // Unknown keys give no line.
    private fun whyKey(key: String?): String? = when (key?.removePrefix("supportWhy.")) {
        "bin7" -> t(
            "Restorable from the bin for 30 days; downloaded copies cannot be recalled",
            "30 天内可从回收站恢复；已下载的副本无法收回",
        )
        "public" -> t("Public to every pose.video user", "会公开给所有 pose.video 用户")
        "notPublic" -> t("No longer public", "不再公开")
        "noUndo" -> t("Cannot be undone", "无法恢复")
        "allSee" -> t("All members see the new name", "所有成员都会看到新名字")
        "archive" -> t("The channel becomes read-only; you can restore it", "频道会变为只读，之后可以恢复")
        "deleteChannel" -> deleteChannel()
        "delete_channel" -> deleteChannel()
        "removeMember" -> removeMember()
        "remove_member" -> removeMember()
        "removeDevice" -> removeDevice()
        "remove_device" -> removeDevice()
        "leaveChannel" -> leaveAll()
        "leave_channel" -> leaveAll()
        "leave" -> leaveAll()
        "signInMethod" -> t("You can no longer sign in this way", "以后不能再用这种方式登录")
        "signOutMember" -> removeDevice()
        else -> null
    }

    /**
     * whyKey strips a leading "supportWhy." prefix, so "supportWhy.noUndo" and "noUndo" match
     * alike, and a null or unmatched key returns null so that why falls back to the tool name.
     * leaveAll is reached from the leave_channel tool and from the keys leaveChannel,
     * leave_channel and leave.
     */
    private fun leaveAll() = t("All your devices leave the channel", "你的所有设备都将离开频道")
    /**
     * Reached from the remove_member tool and from the keys removeMember and remove_member.
     */
    private fun removeMember() = t("Their devices leave the channel", "对方的设备都将离开频道")
    /**
     * Also returned for the signOutMember key, so signing out a member reads as signing out a
     * device.
     */
    private fun removeDevice() = t("That device is signed out of this account", "该设备将退出此账号")
    /**
     * Reached from the delete_channel tool and from the keys deleteChannel and delete_channel.
     */
    private fun deleteChannel() = t("Messages are deleted for everyone; recordings stay", "所有人的消息都会删除，录像保留")
}

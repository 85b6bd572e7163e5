package video.pose.app.ui.talk

/**
 * 綁定 receiver 的 `acknowledgeNotice` 參照：呼叫時執行 `receiver.acknowledgeNotice()`。
 */
internal class AcknowledgeNoticeAction(private val receiver: TalkActions) : () -> Unit {
    /**
     * Forwards every call to the receiver given at construction, with no once-only guard.
     */
    override fun invoke() {
        receiver.acknowledgeNotice()
    }
}

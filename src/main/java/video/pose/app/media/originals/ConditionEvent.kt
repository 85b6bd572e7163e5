package video.pose.app.media.originals

/** WATCHER 事件 —— 落到 [TransferConditions] 的字段。 */
internal sealed interface ConditionEvent {
    fun applyTo(now: TransferConditions): TransferConditions

    data class Network(val unmetered: Boolean) : ConditionEvent {
        /**
         * A network event always implies connectivity, so it also sets connected.
         */
        override fun applyTo(now: TransferConditions) =
            now.copy(connected = true, unmetered = unmetered)
    }

    data class Plug(val charging: Boolean) : ConditionEvent {
        override fun applyTo(now: TransferConditions) = now.copy(charging = charging)
    }

    data object NetworkLost : ConditionEvent {
        /**
         * Unmetered is cleared too, so a stale unmetered flag cannot outlive the connection.
         */
        override fun applyTo(now: TransferConditions) = now.copy(connected = false, unmetered = false)
    }
}

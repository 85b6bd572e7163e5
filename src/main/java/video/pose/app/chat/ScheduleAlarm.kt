package video.pose.app.chat

/**
 * Serializes whole alarm-setup chains with [ScheduleAlarmReceiver] — see
 * [ScheduleAlarmReceiver.gate]. Runs [block] while holding that gate.
 */
suspend fun <T> scheduleAlarmGate(block: suspend () -> T): T {
    val gate = ScheduleAlarmReceiver.gate
    gate.lock()
    try {
        return block()
    } finally {
        // Released in finally, so a throwing or cancelled block never leaves it held.
        gate.unlock()
    }
}

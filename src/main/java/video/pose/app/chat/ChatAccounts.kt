package video.pose.app.chat

import java.util.HashMap

/** Maps group devices to their account keys. */
object ChatAccounts {
    /**
     * Lowercase only, so uppercase hex is rejected.
     */
    private val KEY = Regex("^[0-9a-f]{16}$")

    /** The value if it is a key of 16 lowercase hex characters, otherwise null. */
    fun parse(value: String?): String? = value?.takeIf(KEY::matches)

    data class Group(val me: String?, val devices: Map<String, String>)

    /** Account keys of former and current members by device, plus our own; null if there are none. */
    fun of(state: ChatGroupState): Group? {
        val me = parse(state.me.account)
        val devices = HashMap<String, String>()
        // Later writes win. A current member's key replaces a former one on the same device, and
        // our own device's key replaces both.
        state.former.forEach { parse(it.account)?.let { key -> devices[it.device] = key } }
        state.members.forEach { parse(it.account)?.let { key -> devices[it.device] = key } }
        parse(state.me.account)?.let { devices[state.me.device] = it }
        return if (me == null && devices.isEmpty()) null else Group(me, devices)
    }

    /** Our own device and the channel owner always manage; otherwise the sender must share our account key. */
    fun isManager(sender: String, self: String, selfIsChannelOwner: Boolean, group: Group?): Boolean =
        sender == self || selfIsChannelOwner || group?.let { g -> g.me?.let { g.devices[sender] == it } } == true
}

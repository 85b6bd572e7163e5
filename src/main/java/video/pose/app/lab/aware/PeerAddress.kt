package video.pose.app.lab.aware

// [text] may carry a %scope suffix; [bare] is the address without it.
class PeerAddress(val text: String, val interfaceName: String?, val token: Any?) {
    /**
     * "fe80::1%wlan0" gives "fe80::1"; text without '%' is returned whole.
     */
    val bare: String get() = text.substringBefore('%')
}

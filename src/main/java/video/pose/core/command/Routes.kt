package video.pose.core.command

/** Names of the transport routes a command can travel over. */
public object Routes {
    /**
     * Values double as wire names, except that the local transport calls Wi-Fi Aware `WIFI_AWARE`.
     */
    public const val BLE: String = "BLE"
    public const val AWARE: String = "AWARE"
    public const val LAN: String = "LAN"
    public const val INTERNET: String = "INTERNET"
    public const val LOCAL: String = "LOCAL"

    /**
     * Every route name, each held once.
     */
    public val ALL: Set<String> = setOf(BLE, AWARE, LAN, INTERNET, LOCAL)

    /**
     * Maps a local-transport wire name (`BLE`, `WIFI_AWARE`, `LAN`, `SELF`, ...) to the
     * [Routes] name; anything not listed, `SELF` included, becomes [LOCAL].
     */
    public fun fromLocalRoute(wireName: String): String = when (wireName) {
        "BLE" -> BLE
        "WIFI_AWARE" -> AWARE
        "LAN" -> LAN
        else -> LOCAL
    }
}

package video.pose.core.nearby

/** Every transport an event can travel over.
 *  IN_PROCESS is the same-phone leg that never leaves this device. */
enum class LocalRoute(
  val label: String,
  val wireName: String,
) {
  /**
   * IN_PROCESS travels as "SELF", not its enum name.
   */
  IN_PROCESS("this phone", "SELF"),
  BLE("Bluetooth", "BLE"),
  WIFI_AWARE("Wi-Fi Aware", "WIFI_AWARE"),
  LAN("Wi-Fi", "LAN"),
  INTERNET("Internet", "INTERNET"),
  ;

  companion object {
    /**
     * Exact, case-sensitive match; an unknown name gives null rather than throwing.
     */
    fun fromWireName(wireName: String): LocalRoute? = entries.firstOrNull { it.wireName == wireName }
  }
}

/*
 * Names four LAN states, from still looking to no direct link.
 */
package video.pose.app.nearby.lan

enum class LanGap {
    LOOKING,
    NO_WIFI_HERE,
    DIFFERENT_WIFI,
    NO_DIRECT_LINK,
}

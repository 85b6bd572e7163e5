/*
 * Lists the three Wi-Fi Aware path outcomes that AwarePathPolicy.choose returns for a peer.
 */
package video.pose.core.nearby

enum class AwarePath { OPEN_NDP, PLATFORM_PAIRING, UNSUPPORTED }

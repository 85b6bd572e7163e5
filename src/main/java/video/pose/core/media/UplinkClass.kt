package video.pose.core.media

/**
 * Traffic classes sharing one uplink:
 *
 * - [CONTROL]: control work.
 * - [LIVE]: live publisher traffic.
 * - [SYNC]: sync traffic.
 */
enum class UplinkClass { CONTROL, LIVE, SYNC }

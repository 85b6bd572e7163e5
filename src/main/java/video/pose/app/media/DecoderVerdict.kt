/*
 * Three results, where UNKNOWN stays distinct from SUPPORTED and UNSUPPORTED.
 */
package video.pose.app.media

enum class DecoderVerdict { SUPPORTED, UNSUPPORTED, UNKNOWN }

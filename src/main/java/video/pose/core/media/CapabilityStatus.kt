/*
 * Three verdicts that a CodecCapability carries in its status field.
 */
package video.pose.core.media

enum class CapabilityStatus { SUPPORTED, UNSUPPORTED, UNKNOWN }

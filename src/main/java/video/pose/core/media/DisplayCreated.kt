@file:JvmName("DisplayCreatedAnchorKt")

package video.pose.core.media

/** The `displayCreated` anchor embedded in this channel's payload, or `null` if absent/unreadable. */
public val StreamDescriptor.displayCreated: DisplayCreatedAnchor?
  get() = DisplayCreatedAnchor.of(payloadJson)

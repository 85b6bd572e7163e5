package video.pose.app.chat

/** A picture's bytes as this phone holds them, to serve to a nearby peer. */
class ChatNearbyHeldBlob(val bytes: ByteArray, val mime: String)

package video.pose.app.lab.aware

/**
 * Answers an incoming socket by rider: the long-term key for the expected
 * peer, null for anyone else.
 */
internal fun AwareLabEngine.ltkFor(rider: String): ByteArray? =
  keys.ltk.takeIf { rider == keys.peerId }

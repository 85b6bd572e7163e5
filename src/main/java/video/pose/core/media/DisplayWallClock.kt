package video.pose.core.media

/**
 * An injectable wall-clock read (Unix epoch ms) for `displayCreated` embedding.
 */
public fun interface DisplayWallClock {
  /**
   * A negative reading makes DisplayCreatedAnchor construction throw.
   */
  public fun epochMs(): Long
}

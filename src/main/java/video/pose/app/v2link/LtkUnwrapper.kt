package video.pose.app.v2link

/**
 * Unwraps a stored, wrapped LTK into its Base64 form.
 */
fun interface LtkUnwrapper {
  /**
   * decode() accepts only output that Base64-decodes to exactly 32 bytes.
   */
  fun unwrap(wrapped: String): String
}

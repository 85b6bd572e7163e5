package video.pose.core.interval

/**
 * An intent handler that drops every intent and yields null.
 */
class NoOpIntentHandler {
  /**
   * The intent is ignored, so every call returns null.
   */
  suspend operator fun invoke(intent: RiderDeliveryIntent): Any? = null
}

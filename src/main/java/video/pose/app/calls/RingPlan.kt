package video.pose.app.calls

/**
 * How an incoming ring is delivered:
 *  - FULL_SCREEN: a full-screen incoming-call ring, when allowed.
 *  - HEADS_UP: a heads-up notification when full screen is not allowed.
 *  - QUIET: pose is busy or mode=silent; the ring is delivered without
 *    interrupting.
 *  - NONE: mode=off, or the app is in front.
 */
enum class RingPlan { FULL_SCREEN, HEADS_UP, QUIET, NONE }

/*
 * Declares an empty interface; implementing it adds no members.
 */
package video.pose.app.calls

interface ScreenConsent

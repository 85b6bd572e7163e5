/*
 * Names the two tabs a SummaryTabRequest can switch to.
 */
package video.pose.app.summary

enum class SummaryTabTarget {
  SUMMARY, TALK
}

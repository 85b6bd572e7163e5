/*
 * Lists the twelve states a day summary view can take.
 */
package video.pose.app.summary

enum class DaySummaryView {
    LOADING,
    NO_CONTENT,
    LITTLE,
    WAITING,
    NOT_MADE,
    GENERATING,
    DEFERRED,
    TRANSLATING,
    READY,
    FAILED,
    OFFLINE,
    DISABLED;
}

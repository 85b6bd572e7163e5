/*
 * Lists seven badge values; declaration order fixes each ordinal and comparison.
 */
package video.pose.app.ui.home

enum class Badge {
    PREPARING,
    READY,
    STARTING,
    RECORDING,
    LAST_RECORDING,
    STOPPING,
    PROBLEM,
}

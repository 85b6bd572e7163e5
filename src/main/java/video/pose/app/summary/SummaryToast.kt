/*
 * Kinds of toast message raised by the summary feature.
 */
package video.pose.app.summary

enum class SummaryToast { TOO_LITTLE, TOO_MANY, SETTINGS_FAILED, DELETE_FAILED }

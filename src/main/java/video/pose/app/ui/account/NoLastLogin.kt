/*
 * A no-argument lambda whose Nothing? type lets it return only null.
 */
package video.pose.app.ui.account

private val noLastLogin: () -> Nothing? = { null }

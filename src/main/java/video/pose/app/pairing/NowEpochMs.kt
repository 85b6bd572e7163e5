/*
 * Exposes the wall clock in epoch milliseconds as a function value.
 */
package video.pose.app.pairing

internal val NowEpochMs = System::currentTimeMillis

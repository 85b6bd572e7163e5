/*
 * A single-method handle for releasing a network request obtained from a discovery session.
 */
package video.pose.app.lab.aware

fun interface LabNetworkRequest {
  fun release()
}

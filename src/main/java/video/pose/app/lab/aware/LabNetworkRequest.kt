package video.pose.app.lab.aware

interface LabNetworkRequest {
  /**
   * Gives up the request returned by LabDiscoverySession.requestNetwork.
   */
  fun release()
}

package video.pose.app.ui

import video.pose.app.rider.RiderControl

// Function reference to remoteControlFacts, used to map the control view.
internal object RemoteControlFactsRef : (RiderControl.View) -> RemoteControlFacts {
    /**
     * An object, so every caller shares one function instance.
     */
    override fun invoke(view: RiderControl.View): RemoteControlFacts = remoteControlFacts(view)
}

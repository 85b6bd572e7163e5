package video.pose.app.ui

import video.pose.app.rider.RiderReplay

// Function reference to remotePictureFacts, used to map the replay view.
internal object RemotePictureFactsRef : (RiderReplay.View) -> RiderReplay.View {
    /**
     * As an object, one shared instance serves every caller.
     */
    override fun invoke(view: RiderReplay.View): RiderReplay.View = remotePictureFacts(view)
}

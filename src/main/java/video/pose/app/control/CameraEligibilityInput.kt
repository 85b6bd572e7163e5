package video.pose.app.control

import video.pose.app.ui.home.Link

// One render row's camera-eligibility inputs; id is the peer device id or the self row id.
data class CameraEligibilityInput(
    val id: String,
    val locallyTrusted: Boolean,
    val link: Link?,
    // Whether the peer is camera-eligible through the group.
    val groupEligible: Boolean = false,
    // Published camera verdict; null when unknown.
    val publishedCameraOk: Boolean? = null,
    // Whether the peer allows this device.
    val allowsMe: Boolean = true,
)

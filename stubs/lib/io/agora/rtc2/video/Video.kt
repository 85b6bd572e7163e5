// Stand-in for the Agora RTC SDK (io.agora.rtc2.video): the camera, encoder and canvas settings
// video.pose.app's calls/SdkPort.kt passes. Plain values; the stand-in captures and renders nothing.
package io.agora.rtc2.video

import android.view.View

class CameraCapturerConfiguration(val cameraDirection: CAMERA_DIRECTION) {
    var captureFormat: CaptureFormat? = null

    enum class CAMERA_DIRECTION { CAMERA_REAR, CAMERA_FRONT }

    class CaptureFormat(val width: Int, val height: Int, val fps: Int)
}

class VideoCanvas(val view: View?, val renderMode: Int, val uid: Int)

class VideoEncoderConfiguration(
    val dimensions: VideoDimensions,
    val frameRate: FRAME_RATE,
    val bitrate: Int,
    val orientationMode: ORIENTATION_MODE,
) {
    var degradationPrefer: DEGRADATION_PREFERENCE = DEGRADATION_PREFERENCE.MAINTAIN_QUALITY

    class VideoDimensions(val width: Int, val height: Int)
    enum class FRAME_RATE { FRAME_RATE_FPS_15, FRAME_RATE_FPS_30 }
    enum class ORIENTATION_MODE { ORIENTATION_MODE_ADAPTIVE }
    enum class DEGRADATION_PREFERENCE { MAINTAIN_QUALITY, MAINTAIN_BALANCED }
}

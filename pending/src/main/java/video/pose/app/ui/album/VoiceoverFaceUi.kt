package video.pose.app.ui.album

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import video.pose.app.media.VoiceoverSession

/**
 * 讲解翻面 UI 的本机状态：镜头方向 / 录制双流布局（画中画↔分屏，可录制中换）/ 徽章位 / 片段布局 / 变焦。
 *
 * 镜头与徽章位的初值取自 prefs；选片段布局与徽章位时写回 prefs。录制双流布局只属本会话。
 */
class VoiceoverFaceUi(val prefs: FacePreferences) {

    /** 能否翻转镜头；由调用方设置，默认不能。*/
    var canSwitch: Boolean = false

    var requested by mutableStateOf(false)
    /** 录制中的（现行）双流布局："pip" 或 "split"，录中可切（见 [recordLayout]）。*/
    var recordMode by mutableStateOf("pip")
    /** 片段布局；经 [choose] 设置时一并记入 prefs。*/
    var layout by mutableStateOf("pip")
    /** 徽章位：初值取自 [FacePreferences.corner]，经 [corner] 设置时一并记入 prefs。*/
    var corner by mutableStateOf(prefs.corner)
    var playback by mutableStateOf<FacePlayback?>(null)
    var dim by mutableStateOf(false)
    var available by mutableStateOf(false)
    /** 当前录制镜头："front" / "back"——初值读 [FacePreferences.lens]。*/
    var lens by mutableStateOf(prefs.lens)

    /** 录制时当前镜头的数码变焦（1f 起，上限见 [zoomMax]；切镜头回到 1）。*/
    var zoom by mutableStateOf(1f)

    /** 某镜头的变焦上限；默认 1f，即不提供缩放。*/
    var zoomMax: (String) -> Float = { 1f }

    /** 调用方挂入的切换回调，默认什么也不做。*/
    var toggle: () -> Unit = {}

    /** 录制中的镜头控制（翻转、缩放、复位）；不在录制时为 null。*/
    fun controls(recording: VoiceoverSession.Recording?): FaceControls? = recording?.let { rec ->
        val max = zoomMax(lens)
        // The zoom ceiling is read once here for the current lens. After a lens switch, the pinch
        // callback keeps using the old ceiling until controls() is called again.
        FaceControls(
            canSwitch,
            zoom,
            {
                // 换镜头成功才回到 1x（镜头不同，变焦上限也不同）
                if (rec.faceSwitchLens()) {
                    zoom = 1f
                    lens = if (lens == "back") "front" else "back"
                }
            },
            { scale: Float ->
                zoom = (zoom * scale).coerceIn(1f, max)
                rec.faceZoom(zoom)
            },
            {
                zoom = 1f
                rec.faceZoom(1f)
            },
        )
    }

    /** 选片段布局，并记作偏好。*/
    fun choose(layout: String) {
        // This updates both the UI state and the stored preference. `this` is needed because the
        // parameter shadows the property.
        this.layout = layout
        prefs.layout = layout
    }

    /** 选徽章位，并记作偏好。*/
    fun corner(value: String) {
        // This assigns the property, not this method.
        corner = value
        prefs.corner = value
    }

    /** 换双流布局（画中画↔分屏）；录制中立即送给录制。*/
    fun recordLayout(recording: VoiceoverSession.Recording?) {
        // The mode flips even when nothing is recording. It is only pushed to the recorder while a
        // recording is live.
        recordMode = if (recordMode == "pip") "split" else "pip"
        recording?.faceLayout(recordMode)
    }
}

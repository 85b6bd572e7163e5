/*
 * Negotiates a camera capture setup for a quality tier. It picks the front or back camera, then
 * walks the tier's long sides from the largest down, trying that camera's SurfaceTexture output
 * sizes that fit each box, largest area first. A size is accepted as soon as a hardware encoder
 * reports AVC support for its upright dimensions at 30 fps, and the opposite camera then gets a
 * source matched to that output. driver wraps config into an AndroidFaceCapture and throws when
 * config yields nothing. config, hasFront, canSwitch and zoomMax catch failures and fall back to
 * null, false or 1.
 */
package video.pose.app.media

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import java.io.File
import video.pose.app.album.VoiceoverJournal

/** 按画质档位协商采集配置：从目标分辨率向下逐档，取该源能产出的最大尺寸；编码器取第一个支持该尺寸 AVC 编码的硬件编码器。 */
object FaceCaptureFactory {

    data class Lens(
        val camera: String,
        val front: Boolean,
        val sensorOrientation: Int,
        val sourceWidth: Int,
        val sourceHeight: Int,
        /** 人脸旋转角（由传感器方向、镜头朝向与显示方向推算）。 */
        val rotation: Int,
        /** 数码变焦上限（1=不放大）。 */
        val zoomMax: Float = 1f,
    )

    /**
     * w and h are the upright output size that the chosen encoder accepted, so they may be the
     * source size swapped.
     */
    data class Config(
        val lens: Lens,
        /** 对侧镜头（按同一输出尺寸选源）；不可用时为 null。 */
        val other: Lens?,
        val w: Int,
        val h: Int,
        val bitrate: Int,
        /** 选中的编码器名。 */
        val encoder: String,
    )

    /** 求采集配置；不可用返回 null。 */
    fun config(context: Context, quality: String, lens: String = "front"): Config? = runCatching {
        val mgr = context.getSystemService(CameraManager::class.java)!!
        val ids = listOf(
            AndroidFaceCapture.camera(context, CameraCharacteristics.LENS_FACING_FRONT),
            AndroidFaceCapture.camera(context, CameraCharacteristics.LENS_FACING_BACK),
        )
        /**
         * With "back" and a back camera present, back is primary and front is the other lens.
         * Otherwise front is preferred, and a back-only device uses back even for "front". With no
         * camera at all, config returns null.
         */
        val (camId, otherId) = when {
            lens == "back" && ids[1] != null -> ids[1]!! to ids[0]
            ids[0] != null -> ids[0]!!.let { f -> f to ids[1]?.takeIf { ids[0] != null } }
            ids[1] != null -> ids[1]!!.let { b -> b to ids[0] }
            else -> return null
        }
        val display = displayDegrees(context)
        /**
         * On API 29+ the codec's own hardware flag decides; on older versions, codecs whose names
         * carry the platform software prefixes are dropped.
         */
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { ci ->
            ci.isEncoder && if (Build.VERSION.SDK_INT >= 29) ci.isHardwareAccelerated
            else !ci.name.startsWith("OMX.google.") && !ci.name.startsWith("c2.android.")
        }
        // 帧率固定 30；档位只改分辨率与码率。
        val tiers = when (quality) {
            "720p" -> listOf(1280, 848)
            "480p" -> listOf(848)
            else -> listOf(1920, 1280, 848)
        }
        val iCha = mgr.getCameraCharacteristics(camId)
        val sources = sourceSizes(mgr, camId)
        /**
         * The first tier with any size an encoder accepts wins; "720p" tries the 1280x720 box
         * before 848x480.
         */
        for (target in tiers) {
            val shrt = shortSide(target)
            // 1920 gives 6 Mbps and 1280 gives 3 Mbps; 848, like any other target, gets 1.2 Mbps.
            val bitrate = when (target) {
                1280 -> 3_000_000
                1920 -> 6_000_000
                else -> 1_200_000
            }
            // Area is computed as Long before sorting. Under the 1280 tier, 1280x720 fits but
            // 1440x1080 does not (1440 > 1280); the 1920 tier admits it.
            val eligible = sources.filter { fits(it, target, shrt) }.sortedByDescending { it.width.toLong() * it.height }
            for (source in eligible) {
                val l = lensOf(camId, iCha, source, display)
                // The encoder is asked about the upright frame. A front lens with sensor 270 and
                // display 0 gets rotation 270, so a 1280x720 source becomes 720x1280; with display
                // 90 the rotation is (270+90)%360 = 0 and the size is kept.
                val (uw, uh) = uprightSize(source.width, source.height, l.rotation)
                val enc = encoders.firstOrNull {
                    runCatching {
                        // getCapabilitiesForType throws for a codec that lacks AVC, which counts
                        // here as unsupported.
                        it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities.areSizeAndRateSupported(uw, uh, 30.0)
                    }.getOrDefault(false)
                }
                if (enc != null) {
                    // 对侧镜头按同一输出尺寸选源（只读查询）
                    val o = otherId?.let { oid -> runCatching {
                        val ch = mgr.getCameraCharacteristics(oid)
                        val r = rotationOf(ch, display)
                        val s = otherSource(sourceSizes(mgr, oid), target, shrt, uw, uh, r)
                        s?.let { ss -> lensOf(oid, ch, ss, display) }
                    }.getOrNull() }
                    return Config(l, o, uw, uh, bitrate, enc.name)
                }
            }
        }
        /**
         * Reached only when no tier, size and encoder combination works.
         */
        null
    }.getOrNull()

    /** 创建真实采集驱动；无可用相机时抛异常。 */
    fun driver(
        context: Context,
        quality: String,
        lens: String,
        file: File,
        journal: VoiceoverJournal,
        clock: () -> Long,
        mode: () -> String,
        preview: Surface?,
        capacity: (Long) -> Boolean,
        lensChanged: (String) -> Unit = {},
    ): FaceTrackRecorder.Driver {
        // A null config, whether from no camera, no encoder or a caught exception, surfaces here
        // as an exception.
        val c = config(context, quality, lens) ?: throw IllegalStateException("camera unavailable")
        return AndroidFaceCapture(context, c, preview, file, clock, journal, mode, capacity, lensChanged)
    }

    fun hasFront(context: Context): Boolean = runCatching {
        AndroidFaceCapture.camera(context, CameraCharacteristics.LENS_FACING_FRONT) != null
    }.getOrDefault(false)

    /** 前后双镜头都有才可切换。 */
    fun canSwitch(context: Context): Boolean = runCatching {
        AndroidFaceCapture.camera(context, CameraCharacteristics.LENS_FACING_FRONT) != null &&
            AndroidFaceCapture.camera(context, CameraCharacteristics.LENS_FACING_BACK) != null
    }.getOrDefault(false)

    /** 指定镜头的数码变焦上限（≥1）；镜头缺失或查询失败给 1。 */
    fun zoomMax(context: Context, lens: String): Float = runCatching {
        val mgr = context.getSystemService(CameraManager::class.java)!!
        val camId = AndroidFaceCapture.camera(
            context,
            if (lens == "back") CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT,
        ) ?: return@runCatching 1f
        // Only zoomMax of the built Lens is read, so the 1x1 size and display 0 have no effect on
        // the result.
        lensOf(camId, mgr.getCameraCharacteristics(camId), android.util.Size(1, 1), 0).zoomMax
    }.getOrDefault(1f)

    /**
     * A camera without a stream configuration map yields an empty list, which leaves config with
     * no eligible sizes.
     */
    private fun sourceSizes(manager: CameraManager, id: String) =
        manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java)?.toList().orEmpty()

    /** 由相机特性与选定源尺寸构造 Lens。 */
    private fun lensOf(id: String, chars: CameraCharacteristics, size: Size, display: Int) = Lens(
        camera = id,
        front = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT,
        sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
        sourceWidth = size.width,
        sourceHeight = size.height,
        rotation = rotationOf(chars, display),
        // 数码变焦上限（API30 起取 CONTROL_ZOOM_RATIO_RANGE 上界，否则 digital max）；钳到 [1,10]。
        zoomMax = ((if (Build.VERSION.SDK_INT >= 30)
            chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper
        else chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)) ?: 1f).coerceIn(1f, 10f),
    )

    /** 由传感器方向、镜头朝向与显示方向推算人脸旋转角。 */
    private fun rotationOf(chars: CameraCharacteristics, display: Int): Int =
        faceRotation(
            sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
            front = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT,
            display = display,
        )

    /** The short side of a 16:9 tier whose long side is [target]. */
    private fun shortSide(target: Int): Int = when (target) {
        // The long side maps to its 16:9 short side; 848 and any unlisted target fall back to 480.
        1920 -> 1080
        1280 -> 720
        else -> 480
    }

    /** Whether [size] fits inside the tier's [target] x [short] box, in either orientation. */
    private fun fits(size: Size, target: Int, short: Int): Boolean =
        maxOf(size.width, size.height) <= target && minOf(size.width, size.height) <= short

    /** The frame size after turning [width] x [height] by [rotation] degrees. */
    private fun uprightSize(width: Int, height: Int, rotation: Int): Pair<Int, Int> =
        if (rotation % 180 == 0) width to height else height to width

    /** The other lens's source for the same output: one that turns upright to [w] x [h], else its largest fitting one. */
    private fun otherSource(sizes: List<Size>, target: Int, short: Int, w: Int, h: Int, rotation: Int): Size? {
        // A source that turns upright to exactly w x h is preferred, so both lenses produce the
        // same frame dimensions when switching.
        val fitting = sizes.filter { fits(it, target, short) }
        // Otherwise the largest fitting source is used, whose upright size may differ from w x h;
        // null when nothing fits.
        return fitting.firstOrNull { uprightSize(it.width, it.height, rotation) == (w to h) }
            ?: fitting.maxByOrNull { it.width.toLong() * it.height }
    }

    /** The turn that makes a sensor frame upright on the display: front lenses add the display turn, back lenses take it away. */
    private fun faceRotation(sensor: Int, front: Boolean, display: Int): Int =
        if (front) ((sensor + display) % 360 + 360) % 360 else ((sensor - display) % 360 + 360) % 360

    /** 当前显示旋转角（度）。 */
    private fun displayDegrees(context: Context): Int = when (
        @Suppress("DEPRECATION") (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.rotation
    ) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
}

package video.pose.app.interval

/** Ключ маппинга: (source device, source boot, camera boot) */
internal data class MappingKey(val sourceDeviceId: String, val sourceBootId: String, val cameraBootId: String)

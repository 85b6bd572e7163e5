/* Stand-in for the Tencent COS SDK (not served here): its report switch; nothing is ever reported. */
package com.tencent.qcloud.track

class QCloudTrackService private constructor() {
    @Volatile var closeReport = false
        private set

    fun setIsCloseReport(close: Boolean) { closeReport = close }

    companion object {
        private val instance = QCloudTrackService()
        @JvmStatic fun getInstance(): QCloudTrackService = instance
    }
}

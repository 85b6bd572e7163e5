package video.pose.app.media

import video.pose.core.cloud.CosOriginalWriteScope

/**
 * 单次云端原片写入调用工厂；生产实现为 [SdkCosPutCalls]。
 */
interface CosPutCalls {
    /**
     * 构建一次上传调用；实际传输在 [CosPutCall.execute] 中进行，范围由 [scope] 提供。
     */
    fun create(scope: CosOriginalWriteScope, objectKey: String, bytes: ByteArray, sha256Hex: String): CosPutCall
}

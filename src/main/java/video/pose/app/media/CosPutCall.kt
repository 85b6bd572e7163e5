package video.pose.app.media

import com.tencent.cos.xml.exception.CosXmlClientException

/** 单次云原片写入调用。 */
interface CosPutCall {
    /** 阻塞执行至终态，返回 HTTP 状态码；SDK 异常向外抛出，由调用方分类。 */
    @Throws(CosXmlClientException::class)
    fun execute(): Int

    /** 取消执行中的传输。 */
    fun cancel()
}

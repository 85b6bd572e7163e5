package video.pose.core.cloud

import java.io.IOException

/** 后端返回的 HTTP 错误。 */
class BackendException(val status: Int) : IOException("backend HTTP $status")

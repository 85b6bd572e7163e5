package video.pose.core.region

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/**
 * 当前入口基址的选择。进程内单例;纯变换在 [EntrySelection],本类只装配副作用(TelemetryBeacon 请求计数)。
 * 没有选择 ⇒ resolve 原样透传、failed 不触发。
 */
object EntryBase {
    @Volatile var selection: EntrySelection? = null

    /** 原 URL→选中入口同 path;无选择(或选择返回空)原样透传。resolve 前先给 TelemetryBeacon 记一次请求。 */
    fun resolve(url: String): String {
        // Counted even when no selection is set, so TelemetryBeacon sees every request.
        TelemetryBeacon.request()
        return selection?.resolve(url) ?: url
    }

    /**
     * 请求失败回调挂点:仅连接层错误(连接拒绝/DNS/找不到主机/TLS 握手)通知当前选择该入口连不上;
     * 其他失败一律不碰入口。
     */
    fun failed(url: String, failure: Throwable) {
        val sel = selection ?: return
        // Any other failure, such as a timeout or an HTTP error status, leaves the entry
        // untouched.
        when (failure) {
            is ConnectException,
            is UnknownHostException,
            is NoRouteToHostException,
            is SSLHandshakeException -> sel.connectFailed(url)
        }
    }
}

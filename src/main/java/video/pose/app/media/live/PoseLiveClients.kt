/*
 * Creates the LiveClient for a protocol, picking the in-house RTMP client or a RootEncoder-backed
 * one from the options read at creation time.
 */
package video.pose.app.media.live

import video.pose.app.media.live.rtmp.EnhancedRtmpClient
import video.pose.app.media.live.rtmp.SocketTuning
import video.pose.core.media.LiveProtocol
import video.pose.core.media.UplinkClass
import video.pose.core.media.UplinkScheduler
import video.pose.core.net.UploadSendBuffer

/**
 * 出站路由：
 * - Enhanced RTMP + impl=POSE → EnhancedRtmpClient：经 uplink LIVE 发送，
 *   [RtmpOptions.boundSendBuffer] 开启时绑发送缓冲并应用 [tuning]；HEVC 模式由设置决定。
 * - impl=ROOTENCODER → RootEncoder；SRT 恒走 RootEncoder（[tuning] 对其无作用）。
 */
class PoseLiveClients(
    private val uplink: UplinkScheduler,
    private val options: () -> RtmpOptions,
    /** socket 调优；仅作用于 Pose 实现且需绑发送缓冲。 */
    private val tuning: SocketTuning,
    private val nowMs: () -> Long,
) : LiveClientFactory {

    override fun create(protocol: LiveProtocol): LiveClient = when (protocol) {
        LiveProtocol.SRT -> RootEncoderLiveClients.create(protocol)
        LiveProtocol.ENHANCED_RTMP -> {
            // Options are read once per create call, so a settings change affects only clients
            // created afterwards; an existing client keeps the setup it was built with.
            val o = options()
            when (o.impl) {
                RtmpOptions.RtmpImpl.ROOTENCODER -> RootEncoderLiveClients.create(protocol)
                // Each send goes through uplink.awaitSend under the LIVE class with its byte
                // count; with boundSendBuffer off, no buffer is created and tuning falls back to
                // SocketTuning.NONE.
                RtmpOptions.RtmpImpl.POSE -> EnhancedRtmpClient(
                    gate = { bytes -> uplink.awaitSend(UplinkClass.LIVE, bytes) },
                    sendBuffer = if (o.boundSendBuffer) UploadSendBuffer(nowMs = nowMs) else null,
                    tuning = if (o.boundSendBuffer) tuning else SocketTuning.NONE,
                    config = EnhancedRtmpClient.Config(hevcMode = o.hevc),
                    nowMs = nowMs,
                )
            }
        }
    }
}

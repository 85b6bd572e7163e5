package video.pose.app.chat

/**
 * 受信音声の再生口. パイプラインを [AudioTrack] 依存から切り離すため、出口を
 * 1枚薄く抽象化する.
 */
internal interface TalkAudioOutput {
    /** 受信PCMブロックを再生に流す. 短い書き込みの可能性あり. */
    fun write(
        frame: ShortArray,
        offset: Int,
        count: Int,
    ): Int

    /** 再生開始. */
    fun play()

    /**
     * Pauses playback. Dropping the queued PCM is a separate step, done by flush.
     */
    fun pause()

    /** 未再生のPCMを破棄する. */
    fun flush()

    /** 再生停止して native リソースを解放する. */
    fun release()

    /**
     * True while playback is running.
     */
    val isPlaying: Boolean

    /** 再生音量. */
    fun setVolume(gain: Float)

    /** 累計再生フレーム数. 不明=null. */
    fun playedFrames(): Long? = null

    /** 累計 underrun 数. 不明=null. */
    fun underrunCount(): Long? = null
}

package video.pose.app.chat

import java.nio.ByteBuffer

/** [MediaCodec] の input/output 表面. test は fake codec で駆動する. */
internal interface TalkCodec {
    /** input buffer を予約する. 成功時は index, 取れなければ <0. */
    fun dequeueInput(timeoutUs: Long): Int

    /** index 予約済み input buffer. */
    fun inputBuffer(index: Int): ByteBuffer?

    /** 予約済み input buffer へ pts/flags 付きで投入する. */
    fun queueInput(
        index: Int,
        offset: Int,
        size: Int,
        ptsUs: Long,
        flags: Int,
    )

    /**
     * output を1つ dequeue する.
     */
    fun dequeueOutput(timeoutUs: Long): TalkCodecOutput

    /** [dequeueOutput] が返した [TalkCodecOutput.Buffer.index] の所有 buffer. */
    fun outputBuffer(index: Int): ByteBuffer?

    /** output の宣言音声フォーマット. 不明=null. */
    fun outputAudioFormat(): AudioCodecFormat?

    /**
     * 出力フォーマットの codec-specific data.
     * [TalkCodecOutput.FormatChanged] の後に読まれる.
     */
    fun outputCsd(): List<ByteArray> = emptyList()

    /** [dequeueOutput] が返した [TalkCodecOutput.Buffer.index] を codec へ返す. */
    fun releaseOutput(index: Int)

    fun close()

    /**
     * These match MediaCodec BUFFER_FLAG_CODEC_CONFIG and BUFFER_FLAG_END_OF_STREAM, and
     * AudioFormat ENCODING_PCM_16BIT.
     */
    companion object {
        /** [queueInput] と出力 buffer の flag. */
        const val FLAG_CODEC_CONFIG = 2
        // These are bit flags that can combine, so test them with a bitwise and, not equality.
        const val FLAG_END_OF_STREAM = 4

        /** [AudioCodecFormat.encoding] の PCM16bit 値. */
        const val ENCODING_PCM_16BIT = 2
    }
}

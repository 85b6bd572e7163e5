/*
 * Three outcomes of one output dequeue: a filled buffer with index, offset, size, flags and pts, a
 * format change, or nothing ready.
 */
package video.pose.app.chat

/**
 * [TalkCodec.dequeueOutput] が1度に返す出力種別.
 */
internal sealed interface TalkCodecOutput {
    class Buffer(
        val index: Int,
        val offset: Int,
        val size: Int,
        val flags: Int,
        val ptsUs: Long,
    ) : TalkCodecOutput

    data object FormatChanged : TalkCodecOutput

    /** output 準備なし, input 側へ戻る. */
    data object TryAgain : TalkCodecOutput
}

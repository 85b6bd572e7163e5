/*
 * Fixed caps: a version tag, 20 sources, and byte limits of 32 KiB per query, 2 MiB per response,
 * 16 KiB per error and 64 KiB per text.
 */
package video.pose.app.speech

object SpeechTranscriptsLimits {

    const val VERSION = "speech-transcripts-v1"

    const val MAX_SOURCES = 20

    const val MAX_QUERY_BYTES = 32 * 1024

    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    const val MAX_ERROR_BYTES = 16 * 1024

    const val MAX_TEXT_BYTES = 64 * 1024
}

/*
 * Forwards to runPipeline under another name, passing the token and delay unchanged.
 */
package video.pose.app.speech

internal suspend fun SpeechTranscriptsController.runPipelineStep(
    token: Int,
    delayMs: Long,
) = runPipeline(token, delayMs)

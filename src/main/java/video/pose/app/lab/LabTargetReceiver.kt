/*
 * Receives a broadcast carrying a "cmd" extra and runs one fixture job in the background against
 * files in the app's external "target-lab" directory. "profile" builds a target profile from
 * reference.jpg and three box extras and writes profile.json. "scan" reads that profile.json back,
 * scans input.mp4 and writes scan.json, so it depends on an earlier "profile" run. "export" trims
 * two fixed ranges of input.mp4 into a new timestamped file and validates it. A job is refused
 * while a capture is not idle, and every outcome is reported only through log lines under TAG.
 */
package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

import video.pose.app.PoseApp
import video.pose.app.album.ClipTrimExporter
import video.pose.app.album.TrimCut
import video.pose.app.target.ClothingFeatures
import video.pose.app.target.TargetFrameSampler
import video.pose.app.target.TargetRecognitionReport
import video.pose.app.target.TargetReferences
import video.pose.app.target.TargetSettings
import video.pose.app.target.TargetVideoScanner
import video.pose.core.interval.V2Json
import video.pose.core.target.NormalizedBox
import video.pose.core.target.TargetObservation
import video.pose.core.target.TargetProfile

class LabTargetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "video.pose.app.lab.TARGET") return
        // Without a PoseApp graph or a "cmd" extra the broadcast is dropped with no log line at
        // all.
        val graph = (context.applicationContext as? PoseApp)?.graph ?: return
        val command = intent.getStringExtra("cmd") ?: return
        val directory = File(context.getExternalFilesDir(null), "target-lab").also { it.mkdirs() }
        // The job is launched on the app scope so onReceive returns at once; nothing waits for it
        // to finish.
        graph.appScope.launch(Dispatchers.Default) {
            try {
                // A capture that exists and is not idle stops the job before any file is touched;
                // no capture controller counts as free.
                val capture = graph.existingCaptureController()?.platform
                if (capture != null && !capture.isIdle()) {
                    throw IllegalStateException("capture_busy")
                }
                // The start time covers the whole command and feeds the elapsed time in the "done"
                // log line.
                val startedAt = SystemClock.elapsedRealtime()
                val input = File(directory, "input.mp4")
                when (command) {
                    "profile" -> {
                        // checkNotNull throws when reference.jpg is missing or cannot be decoded,
                        // and the catch below logs it.
                        val bitmap = checkNotNull(BitmapFactory.decodeFile(File(directory, "reference.jpg").path))
                        val person = requiredBox(intent, "person")
                        val upper = requiredBox(intent, "upper")
                        val lower = requiredBox(intent, "lower")
                        // The image hash ties the profile to the exact reference file it was built
                        // from.
                        val imageHash = TargetSettings.hash(File(directory, "reference.jpg"))
                        // The profile id is fixed, and "scan" keys its target map and looks up its
                        // observations by this id.
                        val profile = TargetProfile(
                            profileId = "fixture",
                            version = 1,
                            ownerDeviceId = "fixture",
                            label = "fixture-rider",
                            imageSha256 = imageHash,
                            personBox = person,
                            upperBox = upper,
                            lowerBox = lower,
                            upper = ClothingFeatures.histogram(bitmap, upper),
                            lower = ClothingFeatures.histogram(bitmap, lower),
                        )
                        File(directory, "profile.json").writeText(
                            V2Json.strict.encodeToString(TargetProfile.serializer(), profile),
                        )
                        Log.i(TAG, "profile appearance=${TargetReferences.appearance(bitmap, profile)}")
                        bitmap.recycle()
                    }
                    "export" -> {
                        val output = File(directory, "output-${System.currentTimeMillis()}.mp4")
                        // Cut times are in microseconds: 1.2–2.5 s and 4.2–5.5 s are 1.3 s each,
                        // giving the 2_600_000 expected below.
                        val result = ClipTrimExporter(context).export(
                            listOf(
                                TrimCut(input.path, 1_200_000L, 2_500_000L),
                                TrimCut(input.path, 4_200_000L, 5_500_000L),
                            ),
                            output,
                        )
                        // Validation runs on the IO dispatcher, and audio is expected unless the
                        // "audio" extra is false. The returned value is logged as durationUs.
                        val exportDuration = withContext(Dispatchers.IO) {
                            ClipTrimExporter(context).validate(
                                file = output,
                                expectedUs = 2_600_000L,
                                expectAudio = intent.getBooleanExtra("audio", true),
                            )
                        }
                        Log.i(
                            TAG,
                            "export file=${output.name} durationUs=$exportDuration bytes=${output.length()} " +
                                "sha256=${TargetSettings.hash(output)} encoder=${result.videoEncoderName} " +
                                "audioEncoder=${result.audioEncoderName}",
                        )
                    }
                    "scan" -> {
                        // Strict decoding means a profile.json that does not match TargetProfile
                        // fails the command instead of being loosely read.
                        val profile = V2Json.strict.decodeFromString(
                            TargetProfile.serializer(),
                            File(directory, "profile.json").readText(),
                        )
                        val target = TargetSettings.SavedTarget(
                            profile = profile,
                            imagePath = File(directory, "reference.jpg").path,
                        )
                        // The "flatOut" extra defaults to true when the sender leaves it out.
                        val flatOut = intent.getBooleanExtra("flatOut", true)
                        val result = TargetVideoScanner(TargetFrameSampler(flatOut)).scan(
                            file = input,
                            targets = mapOf(profile.profileId to target),
                        ) {
                            // The callback repeats the capture check during the scan, throwing
                            // capture_busy if a capture became active after the first check.
                            val activeCapture = graph.existingCaptureController()?.platform
                            if (activeCapture != null && !activeCapture.isIdle()) {
                                throw IllegalStateException("capture_busy")
                            }
                        }
                        // getValue throws if the result has no entry for the profile id, which the
                        // catch below reports.
                        val observations = result.observations.getValue(profile.profileId)
                        File(directory, "scan.json").writeText(
                            V2Json.strict.encodeToString(
                                ListSerializer(TargetObservation.serializer()),
                                observations,
                            ),
                        )
                        val calculatedReport = TargetRecognitionReport.of(result)
                        Log.i(
                            TAG,
                            "scan frames=${result.frames} decodeMs=${result.decodeMs} " +
                                "analysisMs=${result.analysisMs} diagnostics=${result.diagnostics} " +
                                "report=${calculatedReport.lines()}",
                        )
                    }
                    else -> throw IllegalStateException("unknown_cmd")
                }
                // Reached only when the command finished without throwing.
                Log.i(TAG, "done cmd=$command elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
            } catch (failure: Exception) {
                // Every failure ends here, including capture_busy, unknown_cmd, and missing files
                // or extras; the exception message is the only result the sender gets.
                Log.e(TAG, "failed cmd=$command reason=${failure.message}", failure)
            }
        }
    }

    /**
     * Parses an extra such as "0.1,0.2,0.6,0.9" into a box from its first four comma-separated
     * floats. A missing extra throws missing_<name>, fewer than four values throw an index error,
     * non-numbers throw NumberFormatException, and values past the fourth are ignored.
     */
    private fun requiredBox(intent: Intent, name: String): NormalizedBox {
        val values = checkNotNull(intent.getStringExtra(name)) { "missing_$name" }
            .split(',')
            .map { it.trim().toFloat() }
        return NormalizedBox(values[0], values[1], values[2], values[3])
    }

    companion object {
        const val TAG = "PoseTargetLab"
    }
}

@file:JvmName("FaceLayoutKt")

package video.pose.app.ui.album

// Maps a stored layout to the face mode: pip, face and split show the face, anything else is audio only.
fun faceMode(v: String?): String = when (v) { "pip", "face", "split" -> "face"; else -> "audio" }

// Whether the face control should be offered: only with a front clip, not quarantined and not in watch mode.
fun faceButtonOffered(hasFront: Boolean, quarantined: Boolean, watch: Boolean): Boolean =
    hasFront && !quarantined && !watch

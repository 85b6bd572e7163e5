package video.pose.app.ui

import video.pose.app.camera.AppSettings

// The speech language for recording feedback, read through a reference bound to the
// settings instance so it is not a new lambda on every recomposition.
internal fun resolvedSpeechLanguageRef(settings: AppSettings): () -> String = settings::resolvedSpeechLanguage

/*
 * Suspends an ImportEngine until its wake yields a value.
 */
package video.pose.app.album.imports

/**
 * The received value is discarded.
 */
internal suspend fun ImportEngine.awaitWake() { wake.receive() }

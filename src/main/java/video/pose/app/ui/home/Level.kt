/*
 * Pairs a nullable demo flag with a nullable folder, visible only here.
 */
package video.pose.app.ui.home

private data class Level(val demo: Boolean?, val folder: String?)

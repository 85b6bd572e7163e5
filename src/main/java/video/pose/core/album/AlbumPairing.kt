/*
 * Three-valued pairing state, where UNKNOWN stays distinct from UNPAIRED.
 */
package video.pose.core.album

enum class AlbumPairing { PAIRED, UNPAIRED, UNKNOWN }

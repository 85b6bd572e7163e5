/*
 * Declares the six values a Ring can take, from NONE to PAIRING.
 */
package video.pose.app.ui.home

enum class Ring { NONE, SELECTED, READY, BUSY, RECORDING, PAIRING }

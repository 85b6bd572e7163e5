/*
 * Enumerates two constants, TOOLS and TRIM, naming transport tool slots.
 */
package video.pose.app.ui.album

enum class TransportToolSlot { TOOLS, TRIM }

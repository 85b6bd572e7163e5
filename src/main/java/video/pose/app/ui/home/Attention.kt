/*
 * Lists seven kinds of attention; declaration order fixes each ordinal and comparison.
 */
package video.pose.app.ui.home

enum class Attention {
    RESTART,
    STORAGE,
    SETUP,
    SIGN_IN,
    UPLOADS,
    CONNECTION,
    PAIRING,
}

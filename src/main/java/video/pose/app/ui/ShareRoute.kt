/*
 * Five Share-tab destinations: the data classes compare by their fields, so routes with equal
 * arguments are equal, and Review carries no data.
 */
package video.pose.app.ui

import video.pose.app.album.ClipKey

/**
 * Typed destinations for the Share tab.
 */
sealed interface ShareRoute {
    data class Folder(val id: String) : ShareRoute

    data class DemoFolder(val id: String) : ShareRoute

    /**
     * A run is identified by its clip key together with a camera id.
     */
    data class Run(val key: ClipKey, val cameraId: String) : ShareRoute

    data class Demo(val id: String) : ShareRoute

    data object Review : ShareRoute
}

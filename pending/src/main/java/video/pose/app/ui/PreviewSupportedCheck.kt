package video.pose.app.ui

import video.pose.app.control.ProductionControlBindings

/**
 * The answer comes from the bindings for this key; failures reach the caller.
 */
private suspend fun isPreviewSupported(bindings: ProductionControlBindings, key: String): Boolean? =
    bindings.previewSupported(key)

package video.pose.app.media.uplink

/**
 * The seam to the object-storage upload: the worker computes keys, content types and
 * bytes; the putter PUTs them.
 */
interface CosObjectPutter {
    /** PUTs one object and reports the outcome. */
    fun put(item: CosSyncItem): CosPutResult
}

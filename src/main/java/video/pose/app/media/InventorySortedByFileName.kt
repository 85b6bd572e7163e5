package video.pose.app.media

import java.nio.file.Path
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders paths by file name, not the full path. */
class InventorySortedByFileName : Comparator<Path> {
    /** Compare file names. */
    override fun compare(a: Path, b: Path): Int =
        compareValues(a.fileName.toString(), b.fileName.toString())
}

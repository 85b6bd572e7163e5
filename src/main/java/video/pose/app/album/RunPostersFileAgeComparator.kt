/*
 * Orders files oldest first by last-modified time, ascending.
 */
package video.pose.app.album

import java.io.File

class RunPostersFileAgeComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}

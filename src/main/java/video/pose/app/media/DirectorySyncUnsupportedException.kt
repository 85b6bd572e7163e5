package video.pose.app.media

import java.io.File
import java.io.IOException

/** The filesystem/JVM cannot force this directory to durable storage. */
class DirectorySyncUnsupportedException(dir: File, cause: Throwable) :
    IOException("directory fsync unsupported: $dir", cause)

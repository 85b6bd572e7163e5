package video.pose.app.album.demos

import java.util.UUID
import video.pose.app.album.imports.ImportIds

/** Demo (and comparison) ids are lowercase UUIDs; import ids follow [ImportIds]. */
object DemoIds {
    private val DEMO = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    fun demo(id: String): Boolean = DEMO.matches(id)

    fun importId(id: String): Boolean = ImportIds.valid(id)

    fun mint(): String = UUID.randomUUID().toString()
}

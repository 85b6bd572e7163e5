package video.pose.app.chat.files

/**
 * The chat file server operations this module performs.
 */
interface ChatFileApi {
    /** `/grants` — PUT permits for the given chunks. */
    suspend fun grants(group: String, file: String, chunks: List<Int>): FileAnswer<FileGrants>

    /** `/confirm` — confirm the uploaded parts. */
    suspend fun confirm(group: String, file: String, parts: List<FilePart>): FileAnswer<FileConfirmed>

    /** `/read` — read URLs for the given chunks. */
    suspend fun read(group: String, file: String, chunks: List<Int>): FileAnswer<List<FileReadUrl>>

    /** `/state` — the server's state of the file. */
    suspend fun state(group: String, file: String): FileAnswer<FileServerState>

}

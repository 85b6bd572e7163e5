/*
 * Declares suspending remote calls for video threads. Reads page through cards, read state and
 * thread items, and writes send a body string. Each call takes a SpeechPrincipal and returns its
 * result wrapped in a ThreadAnswer.
 */
package video.pose.app.album.threads

import video.pose.app.speech.SpeechPrincipal

interface VideoThreadsRemote {
    /**
     * Fetches the range after to through, up to 50 cards by default.
     */
    suspend fun cards(p: SpeechPrincipal, scope: ThreadScope, after: Long, through: Long, snapshot: Boolean, limit: Int = 50): ThreadAnswer<CardsPage>

    /**
     * Uses the same range as cards, but the default limit is 100.
     */
    suspend fun readState(p: SpeechPrincipal, scope: ThreadScope, after: Long, through: Long, snapshot: Boolean, limit: Int = 100): ThreadAnswer<ReadStatePage>

    /**
     * Scope, beforeOrdinal and through may be null.
     */
    suspend fun thread(p: SpeechPrincipal, key: VideoKey, scope: ThreadScope?, section: Section, beforeOrdinal: Long?, through: Long?, limit: Int = 50): ThreadAnswer<ThreadPage>

    suspend fun read(p: SpeechPrincipal, body: String): ThreadAnswer<ReadAnswer>

    suspend fun readAll(p: SpeechPrincipal, body: String): ThreadAnswer<ReadAllAnswer>

    /**
     * Fetches a single item by its reference.
     */
    suspend fun item(p: SpeechPrincipal, key: VideoKey, scope: ThreadScope?, ref: ThreadRef): ThreadAnswer<ItemEnvelope>

    suspend fun patch(p: SpeechPrincipal, body: String): ThreadAnswer<ItemEnvelope>

    suspend fun delete(p: SpeechPrincipal, body: String): ThreadAnswer<ItemEnvelope>
}

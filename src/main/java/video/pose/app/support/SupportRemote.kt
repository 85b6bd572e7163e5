package video.pose.app.support

// The transport, behind a seam, so the conversation can be tested against a fake.
interface SupportRemote {
    /**
     * Pass null as before for the newest page; a page's next cursor fetches older turns.
     */
    suspend fun query(before: String?, limit: Int): SupportFetch<SupportPage>

    suspend fun send(
            text: String,
            lang: String,
            client: SupportClient,
            // Suspending, so a slow consumer holds back the next event.
            onEvent: suspend (SupportEvent) -> Unit,
    ): SupportFetch<Unit>

    suspend fun stop(turn: String): SupportFetch<Unit>

    suspend fun clear(): SupportFetch<Unit>

    /**
     * Build the draft first; sendEscalation then submits it by its id.
     */
    suspend fun draft(email: String?, attachLogs: Boolean, logs: String?, lang: String?): SupportFetch<EscalateDraft>

    suspend fun sendEscalation(draftId: String, sha: String?): SupportFetch<String>
}

/*
 * Declares the remote calls for a shared watch session: finding or creating one for a group,
 * writing presenter state, claiming or ending it, and polling or probing for changes. Every call
 * wraps its result in a WatchAnswer. The write variants fall back down a chain, from writeSync to
 * writeNav to write, so an implementation only has to override the richest form it supports. The
 * ready call fails unless it is overridden.
 */
package video.pose.app.album

interface WatchRemote {
    /**
     * Unlike create, the answer's value is nullable here, so callers must handle an answer that
     * carries no session.
     */
    suspend fun discover(group: String): WatchAnswer<WatchSessionWire?>
    suspend fun create(group: String, admit: () -> Boolean = { true }): WatchAnswer<WatchSessionWire>

    /**
     * The default writeSync reaches this method through writeNav with away always set to false. On
     * the way, writeNav's default drops nav and sendNav.
     */
    suspend fun write(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        target: WatchScene?,
        away: Boolean,
        admit: () -> Boolean = { true },
    ): WatchAnswer<WatchSessionWire>

    /** Without navigation support the navigation is dropped and a plain write is sent. */
    suspend fun writeNav(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        target: WatchScene?,
        away: Boolean,
        nav: WatchNav?,
        sendNav: Boolean,
        admit: () -> Boolean = { true },
    ): WatchAnswer<WatchSessionWire> = write(id, presenterEpoch, contentEpoch, target, away, admit)

    /** Without sync support the sync state is dropped and a navigation write is sent instead. */
    suspend fun writeSync(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        target: WatchScene?,
        nav: WatchNav?,
        sendNav: Boolean,
        sync: WatchSync,
        expectedSyncEpoch: Long,
        expectedRev: Long?,
        commandId: String,
        admit: () -> Boolean = { true },
    ): WatchAnswer<WatchSessionWire> = writeNav(
        id, presenterEpoch, contentEpoch, target, false, nav, sendNav, admit,
    )

    suspend fun claim(id: String, expectedPresenterEpoch: Long, admit: () -> Boolean = { true }): WatchAnswer<WatchSessionWire>
    suspend fun end(id: String, presenterEpoch: Long, admit: () -> Boolean = { true }): WatchAnswer<WatchSessionWire>

    suspend fun poll(id: String, after: Long, waitMs: Long): WatchAnswer<Polled>

    suspend fun probe(id: String): WatchAnswer<Polled>

    /** Unsupported unless overridden. */
    suspend fun ready(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        syncEpoch: Long,
        seq: Long,
        report: ReadyReport,
        admit: () -> Boolean = { true },
    ): WatchAnswer<WatchSessionWire> = WatchAnswer.Failed

    data class Polled(val session: WatchSessionWire, val marks: Boolean)
}

package video.pose.core.nearby

import video.pose.core.util.Lock

/**
 * Камера-адвертайзер с переживанием смены эпохи. Держит пару (epoch, nonce)
 * актуальной и помнит nonce предыдущей эпохи, чтобы коннект со старым nonce
 * ещё принимался.
 *
 * Потокобезопасен: вызовы из разных потоков атомарны.
 */
class AwareAdvertiser(private val nowMillis: () -> Long) {
    private val lock = Lock()

    /**
     * MIN_VALUE is never a real epoch number, so the first current() always generates a nonce.
     */
    private var epoch: Long = Long.MIN_VALUE
    private var nonce: ByteArray = ByteArray(0)
    private var previousNonce: ByteArray? = null

    /** Актуальные (epoch, nonce); при смене эпохи крутит nonce и помнит предыдущий. */
    fun current(): Pair<Long, ByteArray> = lock.withLock {
        val e = AwareDiscovery.epoch(nowMillis())
        if (e != epoch) {
            // The empty placeholder is not kept, so only generated nonces can become previous.
            previousNonce = nonce.takeIf { it.isNotEmpty() }
            epoch = e
            nonce = AwareDiscovery.newNonce()
        }
        e to nonce
    }

    /** Nonce ещё «жив» — текущий или предыдущей эпохи? */
    fun isLive(cameraNonce: ByteArray): Boolean = lock.withLock {
        // Rotating first means a nonce from two rotations back stops being live once the epoch
        // changes.
        current() // обновить эпоху до чтения
        cameraNonce.contentEquals(nonce) || previousNonce?.contentEquals(cameraNonce) == true
    }
}

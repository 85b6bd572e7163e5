package video.pose.core.region

import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Selezione dell'entry: di default si contatta solo `canonical`. SOLO su errore
 * di connessione verso di esso si sondano in parallelo le entry fisse approvate
 * (canonical + built-in, intersecate col listing live quando presente) e si
 * sceglie la più veloce con [choose].
 *
 * TRUST BOUNDARY — invariante: mai connessione verso un'origine NON già
 * approvata. Una base diventa selezionabile solo se in [fixed] (allowlist
 * built-in + canonical, filtrata da [approve]) e, quando disponibile, nel
 * listing live. Generazioni anti race ([networkChanged]).
 *
 * [current] è volatile: letto senza lock, scritto sotto lock. [resolve] lo
 * rilegge a OGNI chiamata. [onSwitch] notifica il cambio.
 */
@Suppress("TooManyFunctions")
class EntrySelection(
    /** Entry canonica: deve essere un'origine bare approvata da [approve]. */
    val canonical: String,
    builtIn: List<String>,
    /** Sonda un URL di health e restituisce la latenza; null, eccezione o
     *  deadline superata ⇒ base irraggiungibile. */
    private val probe: suspend (String) -> Long?,
    /** Scope dei round di probe e delle notifiche ai listener. */
    private val scope: CoroutineScope,
    /** Gate "app in foreground?": in background nessun probe parte. */
    private val foreground: () -> Boolean,
    healthPath: String = "/media/v4/health",
    /** Deadline, in ms, di ciascun probe di un round. */
    internal val probeTimeoutMs: Long = 4_000L,
    /** Policy di approvazione INIETTABILE: decide se `base` è ammessa per l'entry
     *  canonica (1° arg). Default: [approved].
     */
    private val approve: (canonical: String, base: String) -> Boolean = ::approved,
) {
    /** `canonical` + i BUILT-IN approvati da [approve], senza duplicati. */
    private val fixed: List<String> = (listOf(canonical) + builtIn).filter { approve(canonical, it) }.distinct()

    @Volatile
    var current: String = canonical
        private set

    /** Generazione di rete (epoca), incrementata da [networkChanged]. */
    internal var generation = 0L
        private set

    @Volatile
    private var listed: Set<String>? = null // null = nessun listing live
    private var round: Job? = null
    /** health path corrente (aggiornabile dal registry). */
    @Volatile
    private var healthPath: String = healthPath

    /** Generazione già sondata (max un round per generazione). */
    private var probedGeneration = -1L
    private val listeners =
        CopyOnWriteArrayList<(String) -> Unit>()

    init {
        // Fails construction when the injected policy rejects canonical, so fixed always starts
        // with canonical.
        require(approve(canonical, canonical)) { "canonical entry is not a bare origin" }
    }

    /**
     * Riscrive un URL sotto `canonical` verso [current]; URL estranei restano
     * invariati. Legge [current] FRESCO a ogni chiamata.
     */
    fun resolve(url: String): String {
        val cur = current
        if (cur == canonical) return url
        if (url != canonical) {
            // solo con boundary esatto (path `/` o query `?`), mai URL arbitrario.
            if (!(url.startsWith("$canonical/") || url.startsWith("$canonical?"))) return url
        }
        return cur + url.substring(canonical.length)
    }

    /** Listener al cambio effettivo di [current]. Invocato fuori dal lock, eccezioni ignorate. */
    fun onSwitch(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Cambio di rete: nuova generazione (i risultati dei probe in volo vengono
     * scartati), cancella il round in corso e riparte su `canonical`.
     */
    @Synchronized
    fun networkChanged() {
        generation++
        round?.cancel()
        round = null
        set(canonical)
    }

    /**
     * Aggiorna il listing live e, se dato, l'health path. Se [current] non è più
     * nel listing si torna su `canonical`.
     */
    @Synchronized
    fun registryEntries(
        bases: List<String>,
        health: String? = null
    ) {
        listed = bases.toSet()
        if (health != null) healthPath = health
        // An empty listing counts as not containing current, so it forces a return to canonical.
        if (current != canonical && current !in listed.orEmpty()) set(canonical)
    }

    /** Insieme sondabile = [fixed] ∩ listing live (se presente); `canonical` sempre. */
    fun candidates(): List<String> {
        val l = listed
        return fixed.filter {
            // Canonical stays probeable even when the live listing leaves it out, so the fallback
            // target is always measured.
            it == canonical || l == null || it in l
        }
    }

    /**
     * Errore di CONNESSIONE verso [current]: da `canonical` avvia un round di
     * probe, altrimenti torna su `canonical`. URL di altre basi sono ignorati.
     */
    @Synchronized
    fun connectFailed(url: String) {
        val cur = current
        // Failures reported for a base other than current, such as late ones from before a switch,
        // are dropped.
        if (url != cur && !url.startsWith("$cur/")) return
        // Away from canonical, a failure never starts a probe round. It only falls back, and the
        // next failure on canonical can probe.
        if (cur == canonical) startRound() else set(canonical)
    }

    private fun startRound() {
        // The generation is marked only once a round really starts, so a failure while in
        // background does not use up the single round for this network.
        if (probedGeneration == generation || !foreground()) return
        probedGeneration = generation
        val myGen = generation
        // Candidates and the health path are copied before launching, so a registry update during
        // the round does not change what it probes.
        val probed = candidates()
        val hp = healthPath
        round = scope.launch {
            // Probe in parallelo, ciascuno con deadline: se un'origine è bloccata, le altre proseguono.
            val timings = probed.map { base ->
                async {
                    base to
                        withTimeoutOrNull(probeTimeoutMs) {
                            runCatching { probe(base + hp) }.getOrNull() // throws ⇒ fuori gara
                        }
                }
            }.awaitAll().toMap()
            synchronized(this@EntrySelection) {
                // The generation is compared under the same lock that networkChanged takes, so a
                // late round cannot overwrite the reset to canonical.
                if (myGen == generation) { // scarta i risultati se la rete è cambiata nel frattempo
                    set(choose(canonical, timings)) // no-op se scelto == current
                }
            }
        }
    }

    /** Imposta [current] e, se cambiato, notifica i listener in [scope]. */
    internal fun set(base: String) {
        if (base == current) return
        current = base
        // set runs under the lock, so listeners are dispatched into scope instead. One throwing
        // listener does not stop the others.
        if (listeners.isNotEmpty()) scope.launch { listeners.forEach { runCatching { it(base) } } }
    }

    companion object {
        /** Entry built-in di produzione. */
        val PRODUCTION_ENTRIES = listOf("https://entry.example","https://jp.entry.example", "https://us.entry.example")

        /** Vantaggio minimo di latenza, in ms, per lasciare un primario raggiungibile. */
        private const val LATENCY_DELTA_MILLIS = 150L

        /**
         * Sceglie la base raggiungibile più veloce. Se `primary` è raggiungibile
         * cede solo se l'alternativa impiega meno della metà e oltre
         * [LATENCY_DELTA_MILLIS] ms in meno.
         */
        fun choose(primary: String, timings: Map<String, Long?>): String {
            val reachable = timings.mapNotNull { (base, latency) -> latency?.let { base to it } }
            // With no reachable base, the primary is kept even though it failed too.
            val best = reachable.minByOrNull { it.second } ?: return primary // nessuna base raggiungibile
            val primaryLatency = timings[primary]
                ?: return best.first // primario irraggiungibile
            // Example: primary 400 ms and best 150 ms gives 300 < 400 and a 250 ms gap, so it
            // switches. Primary 250 ms and best 100 ms leaves a gap of exactly 150, which is not
            // enough, so it stays.
            val significantlyFaster =
                best.second * 2 < primaryLatency &&
                        primaryLatency - best.second > LATENCY_DELTA_MILLIS
            return if (significantlyFaster) best.first else primary
        }

        /** Policy PURA: il canonico è ammesso se bare; ogni altra base solo se https
         *  (come il canonico), bare, con host in minuscolo e sottodominio dell'host canonico. */
        fun approved(canonical: String, base: String): Boolean = if (base == canonical) {
            runCatching { URI(base) }.getOrNull().let { it != null && it.isBare(base) }
        } else {
            val c = runCatching { URI(canonical) }.getOrNull()
            val u = runCatching { URI(base) }.getOrNull()
            c != null && u != null && c.scheme == "https" && u.scheme == "https" &&
                    u.isBare(base) && u.host?.let { host ->
                host != c.host && host.endsWith(".${c.host}") && host == host.lowercase()
            } ?: false
        }

        /** Origine con host, senza user info, path, query, fragment, porta esplicita (salvo http) né `/` finale. */
        private fun URI.isBare(raw: String): Boolean =
            host != null && rawUserInfo == null && rawPath.isNullOrEmpty() && rawQuery == null &&
                rawFragment == null && (port == -1 || scheme == "http") && !raw.endsWith("/")
    }
}

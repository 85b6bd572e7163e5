package video.pose.core.nearby

import video.pose.core.crypto.Crypto
import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE

/**
 * Переоткрытие спаренных устройств по WiFi Aware. Сверка по тегам на уже установленных
 * при спаривании LTK (tag — первые 8 байт HMAC-SHA256). Чистая логика без Android-типов.
 *
 * Сообщения: advert (камера) = [v0x01][0x01][epoch u32][cam-nonce u8x8][count u8][tags 8×N];
 * connect (всадник) = [v0x01][0x02][cam-nonce u8x8][rider-nonce u8x8]{[port u16]}[tag u8x8];
 * accept (камера→всадник) = [v0x01][0x03][rider-nonce u8x8][port u16][tag u8x8].
 * Беспортовый connect = ровно 26 Б; connect с портом добавляет 2 BE-Б порта (28 Б).
 */
object AwareDiscovery {
    /** Версия wire-формата. Чужой version → дроп. */
    const val VERSION = 1
    /**
     * Kind values are the second wire byte; kind() returns them raw for dispatch.
     */
    const val KIND_ADVERT = 1
    const val KIND_CONNECT = 2
    /** Камера→всадник: подтверждение приёмного сокета + его порт. */
    const val KIND_ACCEPT = 3
    /** Длина эпохи — 5 минут. */
    const val EPOCH_MS = 300_000L
    /** Максимум тегов в одном advert. */
    val MAX_ADVERT_TAGS = 30

    /**
     * ADVERT_HEADER = 1 + 1 + 4 + 8 + 1 = 15 assumes 8-byte nonces; changing either size changes
     * the wire layout.
     */
    const val NONCE_BYTES = 8
    const val TAG_BYTES = 8

    /** Длина заголовка advert: версия, вид, эпоха, nonce камеры, число тегов. */
    private const val ADVERT_HEADER = 15

    /** Имя сервиса, под которым камера публикует advert. */
    const val SERVICE_NAME = "_posevideo._tcp"

    /** Предел размера одного сообщения, байт. */
    const val MAX_MESSAGE_BYTES = 255

    // Домен-метки: тег сверяет не только «тот ли LTK», но и «тот ли вид сообщения».
    // В connect порт входит в тег только если указан: беспортовый connect (26 б) остаётся,
    // а 28-байтный с портом требует, чтобы тег сходился на ТОМ ЖЕ порте.
    private val ADVERT_LABEL = "pose.video/aware/advert/v1".encodeToByteArray()
    /**
     * Distinct labels per kind mean a tag computed for one message kind never verifies as another.
     */
    private val CONNECT_LABEL = "pose.video/aware/connect/v1".encodeToByteArray()
    private val ACCEPT_LABEL = "pose.video/aware/accept/v1".encodeToByteArray()

    /** Номер эпохи: floor(now / EPOCH_MS). */
    fun epoch(nowMillis: Long): Long = Math.floorDiv(nowMillis, EPOCH_MS)

    /**
     * Only the first TAG_BYTES of the HMAC travel on the wire and are compared.
     */
    private fun tag(ltk: ByteArray, vararg parts: ByteArray): ByteArray =
        Crypto.hmacSha256(ltk, *parts).copyOf(TAG_BYTES)

    /**
     * Only the low 32 bits of the epoch enter the tag and the advert, so encoder and decoder agree
     * even after masking.
     */
    private fun u32(v: Long): ByteArray = (v and 0xFFFF_FFFFL).toInt().toBytesBE()

    /**
     * Keeps the low 16 bits only; callers check 1..65535 before encoding.
     */
    private fun u16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())

    /** Advert-тег пары на эпоху и nonce камеры. */
    fun advertTag(ltk: ByteArray, epoch: Long, cameraNonce: ByteArray): ByteArray =
        tag(ltk, ADVERT_LABEL, u32(epoch), cameraNonce)

    /**
     * Connect-тег на nonce камеры и всадника; опциональный [riderPort] входит в тег,
     * так что сверка проходит только на том же порте.
     */
    fun connectTag(ltk: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray, riderPort: Int? = null): ByteArray =
        if (riderPort == null) tag(ltk, CONNECT_LABEL, cameraNonce, riderNonce)
        else tag(ltk, CONNECT_LABEL, cameraNonce, riderNonce, u16(riderPort))

    /** Accept-тег: камера под LTK подтверждает свой порт и согласованный nonce. */
    fun acceptTag(ltk: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray, port: Int): ByteArray =
        tag(ltk, ACCEPT_LABEL, cameraNonce, riderNonce, u16(port))

    /** Декодированный advert: номер эпохи, свежий nonce камеры, список её тегов. */
    data class Advert(val epoch: Long, val nonce: ByteArray, val tags: List<ByteArray>)

    /** Advert камеры. [riderLtks] — LTK спаренных; в advert попадают теги первых [MAX_ADVERT_TAGS]. */
    fun encodeAdvert(epoch: Long, cameraNonce: ByteArray, riderLtks: List<ByteArray>): ByteArray {
        require(cameraNonce.size == NONCE_BYTES)
        // At most 30 tags keeps an advert at 15 + 30 × 8 = 255 bytes, equal to MAX_MESSAGE_BYTES,
        // and the count fits one byte. LTKs past the 30th are not advertised.
        val tags = riderLtks.take(MAX_ADVERT_TAGS)
            .map { advertTag(it, epoch, cameraNonce) }
            .sortedWith(unsignedOrder) // порядок тегов не зависит от порядка LTK
        val out = ByteArray(ADVERT_HEADER + tags.size * TAG_BYTES)
        var pos = 0
        out[pos++] = VERSION.toByte(); out[pos++] = KIND_ADVERT.toByte()
        u32(epoch).copyInto(out, pos); pos += 4
        cameraNonce.copyInto(out, pos); pos += NONCE_BYTES
        out[pos++] = tags.size.toByte()
        for (t in tags) { t.copyInto(out, pos); pos += TAG_BYTES }
        return out
    }

    /**
     * Разбирает advert. null на любой мусор: чужой version или вид, короткий буфер,
     * размер, не совпадающий с числом тегов, а также любое исключение при разборе.
     */
    fun decodeAdvert(bytes: ByteArray): Advert? = try {
        // Checking the length first keeps the fixed-offset header reads in bounds.
        if (bytes.size < ADVERT_HEADER) null
        else if (bytes[0].toInt() != VERSION || bytes[1].toInt() != KIND_ADVERT) null
        else {
            var pos = 2
            // Read as unsigned, so an epoch byte pattern like 0xFFFFFFFF decodes to 4294967295,
            // not -1.
            val epoch = bytes.readIntBE(pos).toLong() and 0xFFFF_FFFFL; pos += 4
            val nonce = bytes.copyOfRange(pos, pos + NONCE_BYTES); pos += NONCE_BYTES
            val count = bytes[pos].toInt() and 0xFF; pos += 1
            // Trailing or missing bytes both reject the advert.
            if (bytes.size != pos + count * TAG_BYTES) null // размер должен точно соответствовать count
            else Advert(epoch, nonce, List(count) { bytes.copyOfRange(pos + it * TAG_BYTES, pos + (it + 1) * TAG_BYTES) })
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Матч advert на свой набор спаренных камер: имя камеры, чей advert-тег есть в advert.
     * null — ни одного совпадения. Сверка тегов в константное время.
     */
    fun matchCamera(advert: Advert, cameras: Map<String, ByteArray>): String? {
        // The first matching entry in map iteration order wins; each camera costs one HMAC plus a
        // compare against every advert tag.
        for ((name, ltk) in cameras) {
            val expected = advertTag(ltk, advert.epoch, advert.nonce)
            if (advert.tags.any { Crypto.constantTimeEquals(it, expected) }) return name
        }
        return null
    }

    /**
     * Разобранный connect. [riderPort]=null — tag не вяжется к порту (беспортовый, 26 Б);
     * иначе tag — на этом [riderPort] (28 Б).
     */
    data class Connect(
        val cameraNonce: ByteArray,
        val riderNonce: ByteArray,
        val tag: ByteArray,
        val riderPort: Int? = null,
    )

    /** Connect всадника. Без [riderPort] — 26 Б; с ним — 28 Б (tag на порту). */
    fun encodeConnect(ltk: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray, riderPort: Int? = null): ByteArray {
        /**
         * Port 0 is refused here because decodeConnect rejects it.
         */
        require(riderPort == null || riderPort in 1..65535)
        /**
         * Nonce sizes are not checked here; a wrong size shifts the layout, and decodeConnect then
         * rejects it by length.
         */
        val base = byteArrayOf(VERSION.toByte(), KIND_CONNECT.toByte()) + cameraNonce + riderNonce
        val portPart = if (riderPort != null) u16(riderPort) else ByteArray(0)
        return base + portPart + connectTag(ltk, cameraNonce, riderNonce, riderPort)
    }

    /** Разбирает connect (26 или 28 байт). null на мусор — версия/вид/размер/порт 0. */
    fun decodeConnect(bytes: ByteArray): Connect? {
        // 2 + 8 + 8 + 8 = 26 bytes without a port, 28 with one.
        val base = 2 + NONCE_BYTES + NONCE_BYTES + TAG_BYTES
        // Length alone decides whether a port is present.
        if (bytes.size != base && bytes.size != base + 2) return null
        if (bytes[0].toInt() != VERSION || bytes[1].toInt() != KIND_CONNECT) return null
        if (bytes.size == base) {
            val cameraNonce = bytes.copyOfRange(2, 2 + NONCE_BYTES)
            val riderNonce = bytes.copyOfRange(2 + NONCE_BYTES, 2 + 2 * NONCE_BYTES)
            val tag = bytes.copyOfRange(2 + 2 * NONCE_BYTES, base)
            return Connect(cameraNonce, riderNonce, tag, null)
        }
        val portAt = 2 + 2 * NONCE_BYTES
        // Big-endian with each byte masked, e.g. 0x1F 0x90 → 8080.
        val port = ((bytes[portAt].toInt() and 0xFF) shl 8) or (bytes[portAt + 1].toInt() and 0xFF)
        if (port == 0) return null // порт 0 недопустим
        val cameraNonce = bytes.copyOfRange(2, 2 + NONCE_BYTES)
        val riderNonce = bytes.copyOfRange(2 + NONCE_BYTES, 2 + 2 * NONCE_BYTES)
        val tag = bytes.copyOfRange(portAt + 2, portAt + 2 + TAG_BYTES)
        return Connect(cameraNonce, riderNonce, tag, port)
    }

    /**
     * Сверка connect с набором спаренных всадников: имя всадника, чей connect-тег совпал
     * с HMAC(LTK, nonce камеры, nonce всадника). Несёт ли connect порт, берётся из
     * [Connect.riderPort]: теги обеих форм различны, так что привязанный к порту connect
     * не пройдёт «без порта» и наоборот. null — ни одного совпадения. Константное время.
     */
    fun matchRider(connect: Connect, riders: Map<String, ByteArray>): String? {
        for ((name, ltk) in riders) {
            // The decoded riderPort selects the tag form, so dropping the port from a 28-byte
            // connect gives a tag that no longer matches.
            val expected = connectTag(ltk, connect.cameraNonce, connect.riderNonce, connect.riderPort)
            if (Crypto.constantTimeEquals(connect.tag, expected)) return name
        }
        return null
    }

    /** Accept камеры (20 байт): порт приёмного сокета + тег на LTK. */
    data class Accept(val riderNonce: ByteArray, val port: Int, val tag: ByteArray)

    /** Accept камеры. [riderNonce] — тот же, что в подтверждённом connect; [port] — порт приёмного сокета. */
    fun encodeAccept(ltk: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray, port: Int): ByteArray {
        require(port in 1..65535)
        /**
         * 2 + 8 + 2 + 8 = 20 bytes. The camera nonce is not sent; it only enters the tag, so the
         * rider must supply the nonce it connected with.
         */
        return byteArrayOf(VERSION.toByte(), KIND_ACCEPT.toByte()) + riderNonce + u16(port) +
            acceptTag(ltk, cameraNonce, riderNonce, port)
    }

    /** Разбирает accept. null на мусор — версия/вид/размер. Тег камеры верифицировать через [verifyAccept]. */
    fun decodeAccept(bytes: ByteArray): Accept? {
        val layout = 2 + NONCE_BYTES + 2 + TAG_BYTES
        if (bytes.size != layout) return null
        if (bytes[0].toInt() != VERSION || bytes[1].toInt() != KIND_ACCEPT) return null
        // The port is not range-checked here; verifyAccept rejects 0.
        val port = ((bytes[2 + NONCE_BYTES].toInt() and 0xFF) shl 8) or (bytes[2 + NONCE_BYTES + 1].toInt() and 0xFF)
        return Accept(bytes.copyOfRange(2, 2 + NONCE_BYTES), port, bytes.copyOfRange(2 + NONCE_BYTES + 2, layout))
    }

    /**
     * Проверяет accept: отвечает ли камера под [ltk] на connect с этим же nonce всадника
     * и подтверждает ли [Accept.port] (тег поверх него). Accept с чужим nonce отсеивается.
     * Константное время.
     */
    fun verifyAccept(accept: Accept, ltk: ByteArray, cameraNonce: ByteArray, riderNonce: ByteArray): Boolean =
        // Порт из accept должен входить в тег камеры.
        accept.port in 1..65535 &&
        Crypto.constantTimeEquals(accept.riderNonce, riderNonce) &&
        Crypto.constantTimeEquals(accept.tag, acceptTag(ltk, cameraNonce, riderNonce, accept.port))

    /** Вид сообщения (второй байт) или -1 для короткого буфера или чужой версии. */
    fun kind(bytes: ByteArray): Int =
        if (bytes.size >= 2 && bytes[0].toInt() == VERSION) bytes[1].toInt() else -1

    /** Свежий одноразовый nonce 8 байт (для рекламы камеры и для connect всадника). */
    fun newNonce(): ByteArray = Crypto.randomBytes(NONCE_BYTES)

    /** Лексикографическое сравнение тегов как беззнаковых байтов (детерминизм порядка). */
    private val unsignedOrder = Comparator<ByteArray> { a, b ->
        val n = minOf(a.size, b.size)
        // Bytes compare unsigned, so 0x80 sorts after 0x7F.
        for (i in 0 until n) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return@Comparator d
        }
        // A shorter prefix sorts first; advert tags are all TAG_BYTES long.
        a.size - b.size
    }
}

/*
 * Runs a small HTTPS server on the phone that a tablet on the local network talks to: the tablet
 * posts JPEG frames to /frame and recording chunks to /rec, and each frame reply tells it the
 * current recording id and which camera to use. start() builds a TLS context from a key kept in
 * AndroidKeyStore, binds the first free port, hands accepting to a thread pool and launches a
 * coroutine that refreshes the published State once a second. Every request must carry the token
 * in its query string. Recording moves from startRecording to stopRecording to finish, and chunks
 * keep arriving for a stopped id until /rec/end or END_WAIT_MS.
 */
package ru.rentara.camera.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Связь с планшетом по HTTPS в локальной сети: планшет присылает кадры и куски записи,
 * телефон показывает кадры и сохраняет запись у себя.
 */
class TabletLink(private val ctx: Context, private val token: String) {

    /**
     * Snapshot published through state; running becomes true only after a port is bound, and error
     * is set only when start fails.
     */
    data class State(
        val running: Boolean = false,
        val urls: List<String> = emptyList(),
        /** Планшет прислал кадр недавно: прямая связь жива. */
        val connected: Boolean = false,
        /** Идёт запись. */
        val recording: Boolean = false,
        /** Запись остановлена, планшет ещё досылает файл. */
        val receiving: Boolean = false,
        val error: String? = null,
    )

    /**
     * Written from pool threads, the watchdog coroutine and caller threads; update copies the
     * current value, so the watchdog's refresh of connected and urls keeps the recording and
     * receiving flags set elsewhere.
     */
    private val _state = MutableStateFlow(State())
    /** Состояние связи с планшетом. */
    val state: StateFlow<State> = _state

    /** Последний кадр планшета. */
    private val _frame = MutableStateFlow<Bitmap?>(null)
    /**
     * onFrame replaces the bitmap and stop() clears it to null; callers wanting a bitmap of their
     * own use grabFrame.
     */
    val frame: StateFlow<Bitmap?> = _frame

    /** Какую камеру включить на планшете; передаётся в ответе на каждый кадр. */
    @Volatile var facing = "environment"

    /**
     * SupervisorJob keeps a failing finish or watchdog coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null means not started; start() returns early while it is set and stop() clears it.
     */
    private var server: ServerSocket? = null
    /**
     * Open connections are kept so stop() can close them, which ends serve threads blocked in a
     * read.
     */
    private val clients: MutableSet<Socket> = Collections.synchronizedSet(mutableSetOf())
    /**
     * One thread runs acceptLoop and one more runs each connection, since serve blocks on socket
     * reads.
     */
    private val pool = Executors.newCachedThreadPool()

    /**
     * elapsedRealtime of the last frame that decoded; stop() resets it to 0 so the link reads as
     * stale.
     */
    @Volatile private var lastFrameAt = 0L
    private var watchdog: Job? = null

    // ---- запись на телефоне ----

    private val recStamp = SimpleDateFormat("'twi_'yyyyMMdd_HHmmss", Locale.US)
    /**
     * File for the recording with id recId, created by its first chunk in onChunk; it and
     * closingFile are changed only under this object's monitor.
     */
    private var recFile: File? = null
    /** Файл остановленной записи, которую планшет ещё досылает. */
    private var closingFile: File? = null
    /** Идентификатор текущей записи; куски /rec с другим id отклоняются. */
    @Volatile private var recId: String? = null
    /** Остановленная запись, которую планшет ещё досылает. */
    @Volatile private var closingId: String? = null

    /**
     * Invoked from finish, on a scope coroutine, with what Remux.fixed returns for a non-empty
     * stopped recording.
     */
    var onRecording: ((File) -> Unit)? = null

    // ---- управление ----

    fun start() {
        // A second call while the server is open does nothing.
        if (server != null) return
        val ss = try {
            val ctx = sslContext()
            // Ports are tried in order and the first that binds wins; if all fail, error() throws
            // and the catch below turns the message into State.error.
            PORTS.firstNotNullOfOrNull { port ->
                runCatching { ctx.serverSocketFactory.createServerSocket(port) }.getOrNull()
            } ?: error("${PORTS.first}${PORTS.last} заняты")
        } catch (e: Exception) {
            // The whole state is replaced, so running stays false and urls stays empty.
            _state.value = State(error = "Не удалось открыть доступ для планшета: ${e.message}")
            return
        }
        server = ss
        _state.value = State(running = true, urls = addresses().map { "https://$it:${ss.localPort}/?$TOKEN=$token" })
        // acceptLoop blocks until the socket closes, so it runs on the pool rather than the
        // caller's thread.
        pool.execute { acceptLoop(ss) }

        watchdog = scope.launch {
            while (isActive) {
                // Example: a frame at 10000 ms and now 12500 gives 2500 < 3000, connected; at
                // 13000 the link counts as lost.
                val alive = SystemClock.elapsedRealtime() - lastFrameAt < STALE_MS
                val port = server?.localPort
                // Addresses are read again every tick so urls follow network changes; after stop()
                // the null server gives an empty list.
                val urls = if (port != null) addresses().map { a -> "https://$a:$port/?$TOKEN=$token" } else emptyList()
                _state.update { it.copy(connected = alive, urls = urls) }
                delay(1000)
            }
        }
    }

    fun stop() {
        // Cancelled before the reset below so the loop stops rewriting state.
        watchdog?.cancel()
        // Closing the server socket makes the blocked accept throw SocketException, which ends
        // acceptLoop.
        runCatching { server?.close() }
        server = null
        // A synchronized set must be locked by hand while iterating.
        synchronized(clients) { clients.forEach { runCatching { it.close() } }; clients.clear() }
        // With both ids gone, later /rec chunks get 404 and a pending finish returns at its id
        // check.
        recId = null; closingId = null
        lastFrameAt = 0
        _frame.value = null
        _state.value = State()
    }

    /** Копия текущего кадра планшета, если он не устарел. */
    fun grabFrame(): Bitmap? {
        // Same STALE_MS limit as the watchdog: no fresh frame gives null.
        if (SystemClock.elapsedRealtime() - lastFrameAt > STALE_MS) return null
        // The copy is a separate immutable bitmap, so later frames do not change what the caller
        // holds.
        return _frame.value?.copy(Bitmap.Config.ARGB_8888, false)
    }

    /**
     * The tablet learns the new value from the next /frame reply.
     */
    fun flip() { facing = if (facing == "user") "environment" else "user" }

    fun startRecording() {
        recFile = null
        // The tablet picks up this id from the next frame reply and tags its chunks with it; with
        // recFile null, the first chunk starts a new file.
        val id = UUID.randomUUID().toString()
        recId = id
        _state.update { it.copy(recording = true) }
    }

    fun stopRecording() {
        // Планшет ещё досылает файл: finish() придёт по /rec/end или по истечении END_WAIT_MS.
        val id = recId
        // Done under the monitor onChunk holds, so each chunk lands in the file that belongs to
        // its id.
        synchronized(this) {
            // Досылка идёт в свой файл: новая запись начнёт свой.
            closingFile = recFile; recFile = null
            closingId = id
            recId = null
        }
        // receiving is set only when a recording was actually running.
        _state.update { it.copy(recording = false, receiving = id != null) }
        // Fallback when /rec/end never comes; the closingId check skips it if /rec/end already
        // finished this id or a later stop replaced it.
        if (id != null) scope.launch { delay(END_WAIT_MS); if (closingId == id) finish(id) }
    }

    /**
     * Runs at most once per id, whichever of the timer or /rec/end comes first; the other finds
     * closingId changed and returns.
     */
    private fun finish(id: String) {
        synchronized(this) {
            if (closingId != id) return
            closingId = null
            _state.update { it.copy(receiving = false) }
            // No chunk ever arrived, so there is no file and nothing is reported.
            val raw = closingFile ?: return
            closingFile = null
            // An empty file is dropped without calling onRecording.
            if (raw.length() > 0) onRecording?.invoke(Remux.fixed(raw))
        }
    }

    // ---- сервер ----

    private fun acceptLoop(ss: ServerSocket) {
        // Runs until stop() closes the server socket.
        while (!ss.isClosed) {
            val s = try {
                ss.accept()
            } catch (_: SocketException) {
                // SocketException here means the server socket was closed.
                return
            } catch (_: Exception) {
                // Any other accept failure is skipped and the loop waits for the next connection.
                continue
            }
            clients.add(s)
            // However serve ends, the socket leaves clients and is closed.
            pool.execute { runCatching { serve(s) }; clients.remove(s); runCatching { s.close() } }
        }
    }

    /** Keep-alive: на одном сокете обрабатывается несколько запросов подряд. */
    private fun serve(s: Socket) {
        // An idle connection times out after 30 s; the exception is swallowed by runCatching in
        // acceptLoop and the thread is freed.
        s.soTimeout = 30_000
        val input = s.getInputStream().buffered()
        val out = s.getOutputStream()

        while (true) {
            // Null on end of stream or an over-long line ends the connection.
            val requestLine = readLine(input) ?: return
            val parts = requestLine.split(' ')
            // A line like "POST /frame?token=… HTTP/1.1" splits into method, target and version;
            // fewer than two parts ends the connection.
            if (parts.size < 2) return
            val method = parts[0]
            val target = parts[1]

            var contentLength = 0
            var close = false
            while (true) {
                val h = readLine(input) ?: return
                if (h.isEmpty()) break
                val kv = h.split(':', limit = 2)
                val key = kv[0].trim().lowercase()
                val value = kv.getOrElse(1) { "" }.trim()
                // A missing or non-numeric length counts as 0, giving an empty body.
                if (key == "content-length") contentLength = value.toIntOrNull() ?: 0
                if (key == "connection" && value.equals("close", true)) close = true
            }
            // Checked before allocating; the connection is dropped because the unread body would
            // otherwise be parsed as the next request.
            if (contentLength > MAX_BODY) { reply(out, 413, "text/plain", "too large".toByteArray()); return }
            val body = ByteArray(contentLength)
            var read = 0
            // read may return fewer bytes than asked, so it loops until the body is full; -1 means
            // the peer closed mid-body.
            while (read < contentLength) {
                val n = input.read(body, read, contentLength - read)
                if (n < 0) return
                read += n
            }

            val path = target.substringBefore('?')
            // Pairs without '=' are dropped, values are URL-decoded but keys are not, and a
            // repeated key keeps its last value: "token=a%20b&id=7" gives token "a b", id "7".
            val query = target.substringAfter('?', "")
                .split('&').filter { it.contains('=') }
                .associate {
                    val k = it.substringBefore('=')
                    val v = URLDecoder.decode(it.substringAfter('='), "UTF-8")
                    k to v
                }
            // Checked before routing, so even the page needs the token; /rec/end starts finish
            // only for the stopped id and always answers {}.
            if (query[TOKEN] != token) {
                reply(out, 403, "text/plain; charset=utf-8", "Неверный ключ: откройте адрес, который показывает телефон".toByteArray())
            } else when ("$method $path") {
                "GET /" -> reply(out, 200, "text/html; charset=utf-8", page())
                "POST /frame" -> reply(out, 200, JSON, onFrame(body))
                "POST /rec" -> onChunk(out, query, body)
                "POST /rec/end" -> { query["id"]?.let { id -> if (id == closingId) scope.launch { finish(id) } }; reply(out, 200, JSON, "{}".toByteArray()) }
                else -> reply(out, 404, "text/plain", "not found".toByteArray())
            }
            // Without Connection: close the loop reads the next request on the same socket.
            if (close) return
        }
    }

    private fun onFrame(jpeg: ByteArray): ByteArray {
        // Bytes that do not decode leave the frame and lastFrameAt alone, so the link drifts to
        // stale, yet the reply is still sent.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let {
            _frame.value = it
            lastFrameAt = SystemClock.elapsedRealtime()
        }
        // В ответе на кадр планшет узнаёт, идёт ли запись и какую камеру включить.
        val rec = recId
        // Gives {"rec":"<id>","facing":"user"} while recording and
        // {"rec":null,"facing":"environment"} otherwise.
        return ("""{"rec":${if (rec == null) "null" else "\"$rec\""},"facing":"$facing"}""").toByteArray()
    }

    /**
     * Same monitor as stopRecording and finish, so file switching and appends never interleave.
     */
    @Synchronized
    private fun onChunk(out: OutputStream, q: Map<String, String>, body: ByteArray) {
        // Куски принимаются для текущей записи и для той, что ещё досылается.
        val id = q["id"]
        // Chunks for an unknown or already finished id get 404.
        if (id == null || (id != recId && id != closingId)) { reply(out, 404, JSON, "{}".toByteArray()); return }

        // Only "mp4" gives .mp4, anything else gives .webm; the extension is fixed when the file
        // is created.
        val ext = if (q["ext"] == "mp4") "mp4" else "webm"
        val current = id == recId
        // A missing file is created, named twi_ plus local date and time plus _tablet, and stored
        // in the field matching the id.
        val file = (if (current) recFile else closingFile)
            ?: File(dir(), "${recStamp.format(Date())}_tablet.$ext").also { if (current) recFile = it else closingFile = it }
        // A missing or non-numeric offset becomes -1 and falls through to 409.
        val off = q["off"]?.toLongOrNull() ?: -1L
        val have = file.length()
        // With 1000 bytes stored: off 1000 appends; off 500 is a resend already on disk and gets
        // 200 without writing; off 1200 or -1 gets 409 {"have":1000} so the tablet can resume at
        // 1000.
        when {
            off == have -> file.appendBytes(body)
            off in 0 until have -> { /* повтор после обрыва — уже лежит */ }
            else -> { reply(out, 409, JSON, """{"have":$have}""".toByteArray()); return }
        }
        reply(out, 200, JSON, "{}".toByteArray())
    }

    private fun reply(out: OutputStream, code: Int, type: String, body: ByteArray) {
        // The reason phrase is empty for 200 and "Error" otherwise; with no Connection header,
        // HTTP/1.1 keeps the connection open.
        val head = "HTTP/1.1 $code ${if (code == 200) "" else "Error"}\r\n" +
            "Content-Type: $type\r\nContent-Length: ${body.size}\r\n" +
            "Cache-Control: no-store\r\n\r\n"
        // Flushed so the reply goes out before serve blocks reading the next request.
        out.write(head.toByteArray(Charsets.ISO_8859_1)); out.write(body); out.flush()
    }

    /**
     * Reads one byte at a time and turns each byte into one char, strips a trailing CR, and
     * returns null on end of stream with nothing read or once the line passes 8192 chars.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            // A last line without a newline is still returned.
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            // The length check runs before appending, so at most 8193 chars are kept before giving
            // up.
            if (sb.length > 8192) return null
            sb.append(b.toChar())
        }
    }

    /**
     * The asset is read again for every GET /.
     */
    private fun page(): ByteArray = ctx.assets.open("tablet.html").use { it.readBytes() }

    private fun dir(): File = Recordings.dir(ctx)

    /** Самоподписанный сертификат в AndroidKeyStore; создаётся один раз. */
    private fun sslContext(): SSLContext {
        // The AndroidKeyStore provider needs load(null) before use.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key pair is made only on first start; later starts reuse it, so the certificate
        // stays the same.
        if (!store.containsAlias(ALIAS)) {
            // Validity begins a day before now and runs twenty years ahead, so a tablet clock a
            // little behind still accepts it.
            val from = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
            val to = Calendar.getInstance().apply { add(Calendar.YEAR, 20) }.time
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                // The subject is fixed here and the serial number comes from the current time in
                // milliseconds.
                initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal(""))
                    .setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
                    .setCertificateNotBefore(from).setCertificateNotAfter(to).build())
                generateKeyPair()
            }
        }
        // The private key stays in the keystore; the TLS handshake signs through this handle.
        val key = store.getKey(ALIAS, null) as PrivateKey
        val cert = store.getCertificate(ALIAS) as X509Certificate
        // Always offers the single alias as server; the client-side methods return null because
        // the context only serves.
        val km = object : X509ExtendedKeyManager() {
            override fun chooseServerAlias(t: String?, i: Array<Principal>?, s: Socket?) = ALIAS
            override fun chooseEngineServerAlias(t: String?, i: Array<Principal>?, e: SSLEngine?) = ALIAS
            override fun getCertificateChain(a: String?) = arrayOf(cert)
            override fun getPrivateKey(a: String?) = key
            override fun getServerAliases(t: String?, i: Array<Principal>?) = arrayOf(ALIAS)
            override fun chooseClientAlias(t: Array<String>?, i: Array<Principal>?, s: Socket?) = null
            override fun getClientAliases(t: String?, i: Array<Principal>?) = null
        }
        // Null trust managers and random source mean platform defaults; no client certificate is
        // asked for.
        return SSLContext.getInstance("TLS").apply { init(arrayOf<KeyManager>(km), null, null) }
    }

    companion object {
        /**
         * Eight ports, 8443 through 8450 inclusive.
         */
        private val PORTS = 8443..8450
        private const val ALIAS = "twi_tablet_tls"
        /** Query parameter that carries the token. */
        private const val TOKEN = "token"
        /**
         * 16 MiB cap on any request body.
         */
        private const val MAX_BODY = 16 * 1024 * 1024
        private const val JSON = "application/json"
        /** Если кадра не было дольше — планшет считается отключённым. */
        private const val STALE_MS = 3000L
        /** Сколько ждать досылки записи после остановки. */
        private const val END_WAIT_MS = 15_000L

        /** Локальные IPv4-адреса, интерфейсы Wi-Fi первыми. */
        fun addresses(): List<String> = runCatching {
            // Keeps site-local IPv4 addresses of interfaces that are up and not loopback; the
            // stable sort puts wlan interfaces first, and any failure gives an empty list.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni -> Collections.list(ni.inetAddresses).filterIsInstance<Inet4Address>().map { ni.name to it } }
                .filter { (_, a) -> a.isSiteLocalAddress }
                .sortedBy { (nic, _) -> if (nic.startsWith("wlan")) 0 else 1 }
                .map { (_, a) -> a.hostAddress!! }
                .distinct()
        }.getOrDefault(emptyList())
    }
}

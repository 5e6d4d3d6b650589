// Stand-in for the standards server, which can't be had here: a plain JDK HTTP server on
// 127.0.0.1 that keeps its books in memory for every endpoint the app's Api calls. Its "AI"
// answers are computed from the request and the session (titles, file names and sizes, frame sizes,
// spoken words), never fixed texts.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * @param users e-mail to (password, name). A title or file name with "fail" or "unknown" makes
 * the first generation job end that way; a retry then succeeds.
 * @param jobMs how long a job takes: queued for its first third, then running.
 */
class StandardsServer(private val users: Map<String, Pair<String, String>>, private val jobMs: Long = 1500) {

    class Source(val name: String, val bytes: ByteArray) {
        val type get() = when (name.substringAfterLast('.').lowercase()) {
            "mp4", "mov", "webm" -> "video"
            "jpg", "jpeg", "png", "webp", "gif" -> "photo"
            "mp3", "wav", "ogg", "m4a" -> "audio"
            else -> "document"
        }
    }

    class Job(val id: Int, val type: String, var startedAt: Long, var attempt: Int = 1, var finished: Boolean = false)

    class Standard(val id: Int, val owner: Int, var title: String, val createdAt: String) {
        val sources = mutableListOf<Source>()
        var job: Job? = null
        var versionNo = 0
        var content: JsonObject? = null
        val questions = mutableListOf<Triple<String, String, String>>() // id, text, step
        val messages = mutableListOf<Pair<String, String>>() // role, content
        val answers = mutableMapOf<String, String>()
    }

    class Upload(val id: Int, val owner: Int, val clientId: String, val filename: String, val size: Long) {
        val data = ByteArrayOutputStream()
        var status = "open"
        var standardId: Int? = null
    }

    class Check(val id: String, val block: String, val title: String, var status: String = "pending", var by: String? = null)

    class Session(val id: Int, val owner: Int, val standardId: Int?, val checks: List<Check>) {
        var status = "active"
        var now = ""
        var context = ""
        /** Frames received for analysis. */
        var frames = 0
        val sharpSeen = mutableMapOf<String, Int>()
        val events = mutableListOf<JsonElement>()
        val currentStep get() = checks.firstOrNull { it.status != "done" }?.id
    }

    private var http: HttpServer? = null
    private var port = 0
    private val keys = mutableMapOf<String, Int>()
    private val accounts = users.keys.toList()
    val standards = mutableListOf<Standard>()
    val uploads = mutableListOf<Upload>()
    val sessions = mutableListOf<Session>()
    private var nextId = 1
    /** Test hook: the next chunk is answered as stored, but its last bytes are lost. */
    var loseNextChunkTail = 0
    /** How many chunks were refused with 409. */
    var conflicts = 0
        private set

    val url get() = "http://127.0.0.1:$port"

    fun start(): StandardsServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        server.start()
        port = server.address.port
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** Forgets every issued key, as a restart or a revoked key does. */
    @Synchronized fun forgetKeys() = keys.clear()

    private class Fail(val code: Int, message: String, val errors: JsonObject? = null) : Exception(message)

    private fun serve(ex: HttpExchange) {
        val (code, body) = try {
            200 to buildJsonObject { put("success", true); put("data", route(ex)) }
        } catch (e: Fail) {
            e.code to buildJsonObject {
                put("success", false); put("message", e.message); e.errors?.let { put("errors", it) }
            }
        } catch (e: Exception) {
            500 to buildJsonObject { put("success", false); put("message", "Ошибка сервера: $e") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.removePrefix("/api/v1/twi")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val raw = ex.requestBody.readBytes()
        val method = ex.requestMethod
        if (method == "POST" && path == "/login") return login(json(raw))
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { keys[it] }
            ?: throw Fail(401, "Ключ недействителен, войдите снова")
        val parts = path.trim('/').split('/')
        val id = parts.getOrNull(1)?.toIntOrNull()
        return when {
            method == "GET" && path == "/standards" -> standardList(user, query["limit"]?.toIntOrNull() ?: 100)
            method == "GET" && parts[0] == "standards" && parts.size == 2 -> wrapStandard(standard(user, id))
            method == "POST" && parts[0] == "standards" && parts.getOrNull(2) == "answers" -> answers(standard(user, id), json(raw))
            method == "POST" && parts[0] == "standards" && parts.getOrNull(2) == "retry" -> retry(standard(user, id))
            method == "POST" && path == "/uploads" -> uploadStart(user, json(raw))
            method == "POST" && parts[0] == "uploads" && parts.getOrNull(2) == "chunk" ->
                chunk(upload(user, id), query["offset"]?.toLongOrNull() ?: -1, raw)
            method == "POST" && parts[0] == "uploads" && parts.getOrNull(2) == "complete" -> complete(user, upload(user, id), json(raw))
            method == "POST" && path == "/live/sessions" -> liveCreate(user, json(raw))
            parts[0] == "live" && parts.size >= 3 -> live(user, parts[2].toIntOrNull(), parts.getOrNull(3), method, raw)
            else -> throw Fail(404, "Нет такого адреса: $method $path")
        }
    }

    private fun json(raw: ByteArray) = Json.parseToJsonElement(raw.decodeToString().ifBlank { "{}" }).jsonObject
    private fun JsonObject.str(k: String) = get(k)?.jsonPrimitive?.contentOrNull

    private fun login(body: JsonObject): JsonElement {
        val email = body.str("email").orEmpty()
        val (password, name) = users[email] ?: throw Fail(401, "Неверный e-mail или пароль")
        if (password != body.str("password")) throw Fail(401, "Неверный e-mail или пароль")
        val key = UUID.randomUUID().toString().replace("-", "")
        val id = accounts.indexOf(email) + 1
        keys[key] = id
        return buildJsonObject {
            put("key", key)
            put("user", buildJsonObject { put("id", id); put("name", name); put("email", email) })
        }
    }

    // ---- standards ----

    private fun standard(user: Int, id: Int?) =
        standards.firstOrNull { it.id == id && it.owner == user } ?: throw Fail(404, "Стандарт не найден")

    private fun failMarker(s: Standard) = (listOf(s.title) + s.sources.map { it.name }).joinToString(" ").lowercase()
        .let { t -> listOf("fail" to "failed", "unknown" to "unknown").firstOrNull { it.first in t }?.second }

    /** Moves the job on by the clock; a finished job leaves its work behind once. */
    private fun jobStatus(s: Standard): String? {
        val job = s.job ?: return null
        val t = System.currentTimeMillis() - job.startedAt
        val ending = if (job.type == "generate" && job.attempt == 1) failMarker(s) else null
        return when {
            t < jobMs / 3 -> "queued"
            t < jobMs -> "running"
            ending != null -> ending
            else -> {
                if (!job.finished) { job.finished = true; finishJob(s, job) }
                "done"
            }
        }
    }

    private fun status(s: Standard): String = when {
        s.job?.let { jobStatus(s) in setOf("queued", "running") && it.type == "generate" } == true -> "generating"
        s.versionNo > 0 -> "has_version"
        else -> "source_uploaded"
    }

    private fun finishJob(s: Standard, job: Job) {
        if (job.type == "generate") {
            s.versionNo++
            s.content = jis(s)
            s.questions.clear()
            s.content!!["blocks"]!!.jsonArray.forEachIndexed { i, b ->
                val step = b.jsonObject["steps"]!!.jsonArray.first().jsonObject["step"]!!.jsonPrimitive.content
                s.questions += Triple("q${s.versionNo}_${i + 1}", "Какой инструмент нужен на шаге «$step»?", step)
            }
        } else {
            s.versionNo++
            val told = s.answers.entries.joinToString("; ") { "${it.key}: ${it.value}" }
            s.messages += "assistant" to "Учтено ответов: ${s.answers.size}. $told".trim()
        }
    }

    /** The standard's content, computed from its title and its files' names, types and sizes. */
    private fun jis(s: Standard): JsonObject {
        val byType = s.sources.groupingBy { it.type }.eachCount()
        return buildJsonObject {
            put("operation_name", s.title)
            put("operation_type", "По материалам: " + byType.entries.joinToString { "${it.key} × ${it.value}" })
            put("blocks", buildJsonArray {
                s.sources.forEachIndexed { i, src ->
                    val base = src.name.substringBeforeLast('.')
                    add(buildJsonObject {
                        put("id", "b${i + 1}")
                        put("block_name", "Этап ${i + 1}: $base")
                        put("steps", buildJsonArray {
                            listOf("Подготовить", "Выполнить", "Проверить").forEachIndexed { k, verb ->
                                add(buildJsonObject {
                                    put("id", "s${i + 1}_${k + 1}")
                                    put("step", "$verb: $base")
                                    put("risk_light", listOf("green", "orange", "red")[((src.bytes.size / 1024) + k) % 3])
                                    put("key_points", buildJsonArray {
                                        add(buildJsonObject {
                                            put("id", "k${i + 1}_${k + 1}")
                                            put("category", listOf("К", "Б", "У")[k])
                                            put("text", "${src.type}, ${src.bytes.size} байт")
                                            put("reason", "из файла ${src.name}")
                                            put("status", if (k == 0) "needs_clarification" else "ok")
                                        })
                                    })
                                })
                            }
                        })
                    })
                }
            })
            val a = s.sources.size
            val b = byType.size
            val c = (s.sources.sumOf { it.bytes.size } / (1024 * 1024)) + 1
            put("risk_assessment", buildJsonObject {
                put("risk_class", if (a * b * c > 8) "II" else "I")
                put("a", a); put("b", b); put("c", c); put("rpn", a * b * c)
                put("natures", buildJsonArray {
                    byType.forEach { (type, n) ->
                        add(buildJsonObject {
                            put("type", type)
                            put("consequence", "ошибка в $n материал(ах) типа $type")
                            put("affected", s.title)
                        })
                    }
                })
            })
        }
    }

    private fun standardList(user: Int, limit: Int): JsonElement {
        val mine = standards.filter { it.owner == user }
        return buildJsonObject {
            put("standards", buildJsonArray {
                mine.sortedByDescending { it.id }.take(limit).forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id); put("title", s.title); put("status", status(s))
                        put("has_version", s.versionNo > 0); put("created_at", s.createdAt)
                        jobStatus(s)?.let { put("job_status", it) }
                    })
                }
            })
            put("total", mine.size)
        }
    }

    private fun wrapStandard(s: Standard): JsonElement = buildJsonObject {
        put("standard", buildJsonObject {
            put("id", s.id); put("title", s.title); put("status", status(s))
            s.job?.let { job ->
                val st = jobStatus(s)!!
                put("job", buildJsonObject {
                    put("id", job.id); put("type", job.type); put("status", st)
                    if (st == "running") put("progress", "Разбираем материалы: ${s.sources.size} файл(ов)")
                    if (st == "failed") put("error", "Не удалось разобрать «${s.title}»")
                    if (st == "unknown") put("error", "Задача потерялась")
                })
            }
            put("sources", buildJsonArray {
                s.sources.forEach { src ->
                    add(buildJsonObject {
                        put("type", src.type); put("status", "ready")
                        put("url", "$url/files/${s.id}/${src.name}")
                    })
                }
            })
            if (s.versionNo > 0) put("version", buildJsonObject { put("no", s.versionNo); put("content", s.content ?: JsonNull) })
            put("versions", JsonArray((1..s.versionNo).map { JsonPrimitive(it) }))
            put("questions", buildJsonArray {
                s.questions.forEach { (id, text, step) ->
                    add(buildJsonObject { put("id", id); put("text", text); put("step", step) })
                }
            })
            put("messages", buildJsonArray {
                s.messages.forEach { (role, content) -> add(buildJsonObject { put("role", role); put("content", content) }) }
            })
        })
    }

    private fun answers(s: Standard, body: JsonObject): JsonElement {
        val given = body["answers"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content }
        val note = body.str("message").orEmpty()
        s.answers += given
        s.messages += "user" to (given.values + note).filter { it.isNotBlank() }.joinToString("\n")
        s.questions.removeAll { it.first in given }
        s.job = Job(nextId++, "chat", System.currentTimeMillis())
        return wrapStandard(s)
    }

    private fun retry(s: Standard): JsonElement {
        val job = s.job ?: throw Fail(422, "Нечего повторять")
        if (jobStatus(s) !in setOf("failed", "unknown")) throw Fail(409, "Задача ещё идёт")
        job.attempt++
        job.startedAt = System.currentTimeMillis()
        return wrapStandard(s)
    }

    // ---- uploads ----

    private fun upload(user: Int, id: Int?) =
        uploads.firstOrNull { it.id == id && it.owner == user } ?: throw Fail(404, "Загрузка не найдена")

    private fun uploadInfo(u: Upload) = buildJsonObject {
        put("upload", buildJsonObject {
            put("id", u.id); put("client_upload_id", u.clientId); put("size", u.size)
            put("received", u.data.size().toLong()); put("status", u.status)
            u.standardId?.let { put("standard_id", it) }
        })
    }

    private fun uploadStart(user: Int, body: JsonObject): JsonElement {
        val clientId = body.str("client_upload_id") ?: throw Fail(422, "Нет client_upload_id")
        uploads.firstOrNull { it.clientId == clientId && it.owner == user }?.let { return uploadInfo(it) }
        val name = body.str("filename").orEmpty()
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext !in EXTENSIONS) throw Fail(422, "Файлы .$ext сервер не принимает")
        val size = body["size"]?.jsonPrimitive?.long ?: 0
        return uploadInfo(Upload(nextId++, user, clientId, name, size).also { uploads += it })
    }

    private fun chunk(u: Upload, offset: Long, bytes: ByteArray): JsonElement {
        val received = u.data.size().toLong()
        if (offset != received) {
            conflicts++
            throw Fail(409, "Смещение $offset, а получено $received", buildJsonObject { put("received", received) })
        }
        u.data.write(bytes, 0, minOf(bytes.size.toLong(), u.size - received).toInt())
        val reply = uploadInfo(u)
        if (loseNextChunkTail > 0) {
            val kept = u.data.toByteArray().let { it.copyOf(maxOf(0, it.size - loseNextChunkTail)) }
            u.data.reset(); u.data.write(kept)
            loseNextChunkTail = 0
        }
        return reply
    }

    private fun complete(user: Int, u: Upload, body: JsonObject): JsonElement {
        if (u.data.size().toLong() != u.size) throw Fail(409, "Файл получен не целиком",
            buildJsonObject { put("received", u.data.size().toLong()) })
        val sid = body["standard_id"]?.jsonPrimitive?.intOrNull
        val s = sid?.let { standard(user, it) } ?: Standard(nextId++, user, body.str("title") ?: u.filename,
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).also { standards += it }
        if (u.status != "done") s.sources += Source(u.filename, u.data.toByteArray())
        u.status = "done"
        u.standardId = s.id
        val generate = body["generate"]?.jsonPrimitive?.booleanOrNull == true
        if (generate) s.job = Job(nextId++, "generate", System.currentTimeMillis())
        return uploadInfo(u).let { JsonObject(it + ("job_started" to JsonPrimitive(generate))) }
    }

    // ---- live ----

    private fun session(s: Session) = buildJsonObject {
        put("session", buildJsonObject {
            put("id", s.id); s.standardId?.let { put("standard_id", it) }
            put("status", s.status); put("context", s.context); put("now", s.now)
            s.currentStep?.let { put("current_step", it) }
            put("checks", checks(s))
        })
    }

    private fun checks(s: Session) = buildJsonArray {
        s.checks.forEach { c ->
            add(buildJsonObject {
                put("id", c.id); put("block", c.block); put("title", c.title); put("status", c.status)
                c.by?.let { put("by", it) }
            })
        }
    }

    private fun liveCreate(user: Int, body: JsonObject): JsonElement {
        val sid = body["standard_id"]?.jsonPrimitive?.intOrNull
        val checks = sid?.let { standard(user, it) }?.content?.get("blocks")?.jsonArray.orEmpty().flatMap { b ->
            val block = b.jsonObject.str("block_name").orEmpty()
            b.jsonObject["steps"]!!.jsonArray.map { Check(it.jsonObject.str("id")!!, block, it.jsonObject.str("step")!!) }
        }
        val s = Session(nextId++, user, sid, checks)
        s.now = checks.firstOrNull()?.let { "Начните: ${it.title}" } ?: "Свободный режим: покажите, что делаете"
        sessions += s
        return session(s)
    }

    private fun live(user: Int, id: Int?, action: String?, method: String, raw: ByteArray): JsonElement {
        val s = sessions.firstOrNull { it.id == id && it.owner == user } ?: throw Fail(404, "Сессия не найдена")
        if (method == "GET") return session(s)
        val body = json(raw)
        return when (action) {
            "analyze" -> analyze(s, body)
            "voice" -> voice(s, body)
            "mark" -> {
                val c = s.checks.firstOrNull { it.id == body.str("step_id") } ?: throw Fail(422, "Нет такого шага")
                val done = body["done"]!!.jsonPrimitive.boolean
                c.status = if (done) "done" else "pending"
                c.by = if (done) "manual" else null
                buildJsonObject { s.currentStep?.let { put("current_step", it) }; put("checks", checks(s)) }
            }
            "finish" -> { s.status = "finished"; session(s) }
            "events" -> {
                val list = body["events"]?.jsonArray.orEmpty()
                s.events += list
                buildJsonObject { put("stored", list.size) }
            }
            else -> throw Fail(404, "Нет такого действия: $action")
        }
    }

    private fun analyze(s: Session, body: JsonObject): JsonElement {
        val frames = body["frames"]?.jsonArray.orEmpty().map { it.jsonObject }
        s.frames += frames.size
        val sizes = frames.map { f ->
            val img = image(f.str("jpeg").orEmpty())
            (img?.width ?: 0) to (img?.height ?: 0)
        }
        val sharp = frames.count { it["sharp"]?.jsonPrimitive?.booleanOrNull == true }
        val (w, h) = sizes.lastOrNull() ?: (0 to 0)
        s.context = "Кадров: ${frames.size}, последний ${w}×$h, резких: $sharp"
        val step = s.checks.firstOrNull { it.id == s.currentStep }
        val marked = mutableListOf<String>()
        val hint: String
        if (step == null) {
            s.now = if (s.checks.isEmpty()) "Свободный режим: кадр ${w}×$h" else "Все шаги выполнены"
            hint = if (sharp == 0) "Кадр ${w}×$h нерезкий: держите камеру ровнее" else "Вижу рабочее место (${w}×$h)"
        } else {
            val seen = (s.sharpSeen[step.id] ?: 0) + sharp
            s.sharpSeen[step.id] = seen
            if (seen >= SHARP_TO_MARK) {
                step.status = "done"; step.by = "auto"; marked += step.id
            }
            val next = s.checks.firstOrNull { it.id == s.currentStep }
            s.now = next?.let { "Сейчас: ${it.title}" } ?: "Все шаги выполнены"
            hint = if (sharp == 0) "Кадр ${w}×$h нерезкий: не видно «${step.title}»"
            else if (marked.isEmpty()) "Вижу «${step.title}» ($seen из $SHARP_TO_MARK кадров)"
            else "«${step.title}» выполнено" + (next?.let { ", дальше «${it.title}»" } ?: "")
        }
        return buildJsonObject {
            put("now", s.now); put("action", step?.title.orEmpty()); put("hint", hint); put("context", s.context)
            s.currentStep?.let { put("current_step", it) }
            put("marked", JsonArray(marked.map { JsonPrimitive(it) }))
            put("checks", checks(s))
        }
    }

    /** A frame that the app sends: a Base64 JPEG; null when it is no picture. */
    private fun image(b64: String) = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(b64)))

    /** The words of a phrase that count: lowercased, longer than two letters. */
    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 }

    private fun voice(s: Session, body: JsonObject): JsonElement {
        val text = body.str("text").orEmpty()
        val said = words(text).toSet()
        val named = s.checks.filter { c -> words(c.title).any { it in said } }
        named.forEach { it.status = "done"; it.by = "voice" }
        val frame = body.str("jpeg")?.let(::image)
        val seen = frame?.let { " Кадр ${it.width}×${it.height}." }.orEmpty()
        val reply = if (named.isNotEmpty()) "Отметил: ${named.joinToString { it.title }}.$seen"
        else "Вы сказали: «$text». " + (s.checks.firstOrNull { it.id == s.currentStep }?.let { "Сейчас шаг «${it.title}»." }
            ?: "Стандарт не выбран.") + seen
        return buildJsonObject {
            put("reply", reply)
            put("marked", buildJsonArray { named.forEach { add(buildJsonObject { put("id", it.id); put("done", true) }) } })
            s.currentStep?.let { put("current_step", it) }
            put("checks", checks(s))
        }
    }

    companion object {
        private const val SHARP_TO_MARK = 2
        private val EXTENSIONS = setOf("mp4", "mov", "webm", "mp3", "wav", "ogg", "m4a", "jpg", "jpeg", "png",
            "webp", "gif", "pdf", "doc", "docx", "xlsx")
    }
}

/*
 * Wraps the server's JSON HTTP API for the camera data layer. Every public method builds a JSON or
 * binary body and goes through get, post or call into request. request runs blocking OkHttp on
 * Dispatchers.IO, adds the bearer key from Prefs, and checks the response envelope's success,
 * message, errors and data fields. It then decodes only data with the caller's serializer. The
 * shared json instance both encodes request bodies and decodes responses.
 */
package ru.rentara.camera.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Unknown response keys are ignored, and null fields are left out when encoding. With
 * coerceInputValues, a null or invalid value for a non-null field with a default falls back to
 * that default instead of failing.
 */
val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

class Api(private val prefs: Prefs) {

    /** Колбэк при 401 (авто-разлог). */
    var onUnauthorized: (() -> Unit)? = null

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val binType = "application/octet-stream".toMediaType()

    /**
     * A call throws if connecting takes over 15 s, or if a single read or write stalls over 90 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Plain concatenation, so server must have no trailing slash and path must start with "/". For
     * example, server "x" plus "/api/v1/twi/standards" gives "x/api/v1/twi/standards".
     */
    private fun url(path: String) = prefs.server + path

    private suspend inline fun <reified T> get(path: String): T =
        call("GET", url(path), null)

    private suspend inline fun <reified T> post(path: String, body: JsonElement): T =
        call("POST", url(path), body.toString().toRequestBody(jsonType))

    /** Базовый вызов. body = уже сериализованный JSON или бинарные данные. */
    private suspend inline fun <reified T> call(
        method: String,
        url: String,
        body: RequestBody?,
        auth: Boolean = true,
    ): T = request(method, url, body, auth, serializer())

    /**
     * Not inline: the serializer is passed in explicitly, which lets login call it with its own
     * server URL and auth = false.
     */
    private suspend fun <T> request(
        method: String,
        url: String,
        body: RequestBody?,
        auth: Boolean,
        ser: KSerializer<T>,
    ): T = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url).method(method, body)
            .header("Accept", "application/json")
        // With auth = false, or when no key is stored, the request goes out without an
        // Authorization header.
        if (auth) prefs.key?.let { builder.header("Authorization", "Bearer $it") }

        http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty body, invalid JSON or a top-level non-object such as an array all end up
            // here as an IOException carrying the HTTP code.
            val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: throw IOException("Сервер вернул не JSON (HTTP ${resp.code})")

            // success must be true. If it is missing or false, even an HTTP 200 response is
            // treated as an error.
            val success = root["success"]?.jsonPrimitive?.booleanOrNull == true
            if (!success || !resp.isSuccessful) {
                // Runs on the IO thread before the exception is thrown. Unauthenticated calls such
                // as login never trigger it.
                if (resp.code == 401 && auth) onUnauthorized?.invoke()
                // Falls back to the status code, e.g. "Ошибка 500".
                val message = root["message"]?.jsonPrimitive?.contentOrNull ?: "Ошибка ${resp.code}"
                throw ApiException(resp.code, message, root["errors"])
            }
            // A missing data field becomes {}, which decodes only into types whose fields all have
            // defaults, or into a raw JsonObject.
            val data = root["data"] ?: JsonObject(emptyMap())
            json.decodeFromJsonElement(ser, data)
        }
    }

    companion object {
        /** Извлечь «received» из ошибок ApiException. */
        fun receivedFrom(e: ApiException): Long? =
            runCatching { e.errors?.jsonObject?.get("received")?.jsonPrimitive?.long }.getOrNull()
    }

    // -------- Методы API --------

    suspend fun login(server: String, email: String, password: String, device: String): LoginData {
        val body = buildJsonObject {
            put("email", email); put("password", password); put("device", device)
        }
        // Uses the server passed in rather than prefs.server, and sends no bearer key.
        return request("POST", "$server/api/v1/twi/login",
            body.toString().toRequestBody(jsonType), false, serializer())
    }

    /**
     * Fetches at most 100 standards; there is no paging here.
     */
    suspend fun standards(): StandardList =
        get("/api/v1/twi/standards?limit=100")

    suspend fun standard(id: Int): StandardFull =
        get<StandardWrap>("/api/v1/twi/standards/$id").standard

    suspend fun answers(id: Int, answers: Map<String, String>, message: String): StandardFull {
        val body = buildJsonObject {
            put("message", message)
            putJsonObject("answers") { answers.forEach { (k, v) -> put(k, v) } }
        }
        return post<StandardWrap>("/api/v1/twi/standards/$id/answers", body).standard
    }

    /**
     * OkHttp rejects a POST with a null body, so an empty "{}" body is sent instead.
     */
    suspend fun retry(id: Int): StandardFull =
        call<StandardWrap>("POST", url("/api/v1/twi/standards/$id/retry"),
            JsonObject(emptyMap()).toString().toRequestBody(jsonType)).standard

    suspend fun uploadStart(clientId: String, filename: String, size: Long): UploadInfo {
        val body = buildJsonObject {
            put("client_upload_id", clientId); put("filename", filename); put("size", size)
        }
        return post<UploadWrap>("/api/v1/twi/uploads", body).upload
    }

    suspend fun uploadChunk(id: Int, offset: Long, bytes: ByteArray, len: Int): UploadInfo {
        val path = "/api/v1/twi/uploads/$id/chunk?offset=$offset"
        // Sends only bytes[0 until len], so a reused buffer can be partly filled. For example, a 1
        // MiB buffer holding 300000 read bytes sends 300000. len must not exceed bytes.size.
        val body = bytes.toRequestBody(binType, 0, len)
        return call<UploadWrap>("POST", url(path), body).upload
    }

    suspend fun uploadComplete(id: Int, title: String, standardId: Int? = null, generate: Boolean = true): UploadWrap {
        val path = "/api/v1/twi/uploads/$id/complete"
        val body = buildJsonObject {
            put("title", title)
            put("generate", generate)
            // When standardId is null, standard_id is left out instead of being sent as null.
            standardId?.let { put("standard_id", it) }
        }
        return call("POST", url(path), body.toString().toRequestBody(jsonType))
    }

    // ── Live ──
    suspend fun liveCreate(standardId: Int?): LiveState {
        // A null standardId produces a bare "{}" body.
        val body = buildJsonObject { standardId?.let { put("standard_id", it) } }
        return call<LiveWrap>("POST", url("/api/v1/twi/live/sessions"),
            body.toString().toRequestBody(jsonType)).session
    }

    suspend fun liveShow(id: Int): LiveState =
        get<LiveWrap>("/api/v1/twi/live/sessions/$id").session

    /**
     * Encoding with the shared json means null request fields are dropped, because explicitNulls
     * is false.
     */
    suspend fun analyze(id: Int, req: AnalyzeReq): AnalyzeRes =
        post("/api/v1/twi/live/sessions/$id/analyze",
            json.encodeToJsonElement(AnalyzeReq.serializer(), req))

    suspend fun voice(id: Int, req: VoiceReq): VoiceRes =
        post("/api/v1/twi/live/sessions/$id/voice",
            json.encodeToJsonElement(VoiceReq.serializer(), req))

    suspend fun mark(id: Int, req: MarkReq): MarkRes =
        post("/api/v1/twi/live/sessions/$id/mark",
            json.encodeToJsonElement(MarkReq.serializer(), req))

    suspend fun finish(id: Int): LiveState =
        call<LiveWrap>("POST", url("/api/v1/twi/live/sessions/$id/finish"),
            JsonObject(emptyMap()).toString().toRequestBody(jsonType)).session

    suspend fun events(id: Int, list: List<JournalEvent>): Int {
        val body = buildJsonObject {
            put("events", json.encodeToJsonElement(
                ListSerializer(JournalEvent.serializer()), list))
        }
        // data is decoded as a raw JsonObject, so no dedicated response type is needed.
        val res: JsonObject = call("POST", url("/api/v1/twi/live/sessions/$id/events"),
            body.toString().toRequestBody(jsonType))
        // A missing or non-integer "stored" count is reported as 0.
        return res["stored"]?.jsonPrimitive?.intOrNull ?: 0
    }
}

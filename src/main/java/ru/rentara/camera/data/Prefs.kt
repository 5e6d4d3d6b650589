/*
 * Wraps private SharedPreferences as typed settings properties, and setters persist with apply, so
 * writes are queued asynchronously. The key alone is also mirrored in a StateFlow and stored
 * encrypted, so it must change through saveKey to keep flow and storage in step.
 */
package ru.rentara.camera.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("", Context.MODE_PRIVATE)

    // Ключ в SharedPreferences хранится в зашифрованном виде.
    private val _key = MutableStateFlow(sp.getString("key", null)?.let { SecureStore.decrypt(it) })
    val keyFlow: StateFlow<String?> = _key

    var server: String
        get() = sp.getString("server", DEFAULT_SERVER)!!.trimEnd(*charArrayOf())
        set(v) { sp.edit().putString("server", v.trim().trimEnd(*charArrayOf())).apply() }

    val key: String? get() = _key.value

    /** Имя пользователя. */
    var userName: String
        get() = sp.getString("user_name", "")!!
        set(v) { sp.edit().putString("user_name", v).apply() }

    /**
     * Stores the encrypted form, then publishes the plain key; a null key is stored and published
     * as null.
     */
    fun saveKey(key: String?) {
        sp.edit().putString("key", key?.let { SecureStore.encrypt(it) }).apply()
        _key.value = key
    }

    /** Интервал, сек. (1..10). */
    var intervalSec: Int
        get() = sp.getInt("interval", 3)
        set(v) { sp.edit().putInt("interval", v.coerceIn(1, 10)).apply() }

    /** Качество JPEG 40..95. */
    var jpegQuality: Int
        get() = sp.getInt("jpeg_q", 70)
        set(v) { sp.edit().putInt("jpeg_q", v.coerceIn(40, 95)).apply() }

    /** Стабильный ID планшета (генерится один раз). */
    val tabletToken: String
        get() {
            // Created on first read as a dashless UUID cut to its first 10 hex characters, then
            // reused on later reads.
            var t = sp.getString("tablet_token", null)
            if (t == null) {
                val raw = UUID.randomUUID().toString().replace("-", "")
                t = raw.take(10)
                sp.edit().putString("tablet_token", t).apply()
            }
            return t
        }

    /** id живой сессии (по умолчанию 0). */
    var liveSessionId: Int
        get() = sp.getInt("live_session", 0)
        set(v) { sp.edit().putInt("live_session", v).apply() }

    companion object {
        const val DEFAULT_SERVER = "https://app.example"
    }
}

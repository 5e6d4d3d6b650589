package ru.rentara.camera

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import ru.rentara.camera.data.Api
import ru.rentara.camera.data.Journal
import ru.rentara.camera.data.Prefs
import ru.rentara.camera.media.Recordings

/** Простой ручной service locator (без DI). */
class TwiApp : Application() {
    /**
     * These are assigned in onCreate(). Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
        private set
    lateinit var api: Api
        private set
    lateinit var journal: Journal
        private set

    override fun onCreate() {
        super.onCreate()
        // Creation order matters: Api needs prefs and Journal needs api.
        prefs = Prefs(this)
        api = Api(prefs)
        journal = Journal(this, api)
        // Публикуем записи в фоновом потоке.
        Thread { Recordings.publishAll(this) }.start()
        // Канал уведомлений о загрузке видео.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(UPLOAD_CHANNEL, "Загрузка видео", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Notifications posted with this id need the channel, which onCreate() creates on every start.
     */
    companion object {
        /** id канала уведомлений о загрузке */
        const val UPLOAD_CHANNEL = "uploads"
    }
}

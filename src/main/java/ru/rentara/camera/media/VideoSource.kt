/*
 * Enumerates recordable cameras with titles; GLASSES alone is marked unavailable.
 */
package ru.rentara.camera.media

/**
 * Какая камера пишется.
 */
enum class VideoSource(val title: String, val available: Boolean) {
    BACK("Задняя", true),
    FRONT("Фронтальная", true),
    TABLET("Планшет", true),
    GLASSES("Очки", false),
}

/*
 * Enumerates audio output routes, each with a display title.
 */
package ru.rentara.camera.media

/**
 * Куда уходит звук.
 */
enum class AudioOut(val title: String) {
    SPEAKER("Динамик"),
    HEADSET("Наушники"),
    GLASSES("Очки"),
}

package ru.rentara.camera.live

/** Элемент ленты. */
data class FeedItem(
    val id: Long,
    val kind: FeedKind,
    val text: String,
    val time: String,
)

package ru.rentara.camera.data

import kotlinx.serialization.Serializable

/**
 * Полный стандарт: задача, источники, версии, вопросы и сообщения чата.
 */
@Serializable
data class StandardFull(
    val id: Int,
    val title: String,
    val status: String,
    val job: JobInfo? = null,
    val sources: List<SourceInfo> = emptyList(),
    val version: VersionInfo? = null,
    val versions: List<Int> = emptyList(),
    val questions: List<Question> = emptyList(),
    val messages: List<ChatMsg> = emptyList(),
)

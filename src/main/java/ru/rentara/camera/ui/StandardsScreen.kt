package ru.rentara.camera.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rentara.camera.media.Recordings

/**
 * Lists recordings on the IO dispatcher, then sets state back on the caller's context.
 */
internal suspend fun loadOwnRecordings(ctx: Context, own: MutableState<List<Recordings.Item>>) {
    val list = withContext(Dispatchers.IO) { Recordings.list(ctx) }
    own.value = list
}

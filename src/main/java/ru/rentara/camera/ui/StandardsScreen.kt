/*
 * Shows the standards fetched from the app's API above a WorkManager-backed upload queue, and runs
 * the flow for sending new material. SourceDialog leads to one of two paths. One loads the app's
 * own recordings into OwnRecordingsDialog; the other opens a system picker whose URIs are prepared
 * on the IO dispatcher. Both paths end by setting picked, which opens SendPickedDialog. Confirming
 * there enqueues the files with UploadWorker under the entered title, and UploadRow then renders
 * their WorkInfo states. Incrementing refresh reruns the standards fetch.
 */
package ru.rentara.camera.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import ru.rentara.camera.TwiApp
import ru.rentara.camera.data.StandardItem
import ru.rentara.camera.media.Recordings
import ru.rentara.camera.upload.PickedFile
import ru.rentara.camera.upload.PickedFiles
import ru.rentara.camera.upload.UploadWorker

/** Русские названия статусов стандарта — так видит пользователь ход сборки. */
fun statusLabel(status: String): Pair<String, Color> = when (status) {
    "ready" -> "материалы готовы" to teal
    "generating" -> "создаётся стандарт" to accent
    "has_version" -> "готов" to ok
    "published" -> "опубликован" to ok
    "draft", "source_uploaded", "processing" -> "обработка материалов" to teal
    else -> status to muted
}

/**
 * Список стандартов + очередь загрузок. Выбранные файлы перед отправкой
 * подтверждаются в диалоге, где стандарту дают название.
 */
@Composable
fun StandardsScreen(open: (Int) -> Unit) {
    val context = LocalContext.current
    // Throws ClassCastException unless the application object is a TwiApp; app is needed for its
    // api.
    val app = context.applicationContext as TwiApp
    var standards by remember { mutableStateOf<List<StandardItem>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the LaunchedEffect key: each increment from the refresh button restarts the
    // fetch below.
    var refresh by remember { mutableIntStateOf(0) }

    // Очередь загрузок — из WorkManager, чтобы статусы обновлялись сами.
    val workInfos by WorkManager.getInstance(context)
        .getWorkInfosByTagFlow(UploadWorker.TAG)
        .collectAsStateWithLifecycle(initialValue = emptyList())

    // Runs on first composition and again whenever refresh changes. On failure the previously
    // loaded list stays and the exception message is shown; on success any earlier error is
    // cleared.
    LaunchedEffect(refresh) {
        runCatching { app.api.standards().standards }
            .onSuccess { standards = it; error = null }
            .onFailure { error = it.message }
    }

    // Пикер файлов: можно выбрать сразу несколько.
    val scope = rememberCoroutineScope()
    // True while picked URIs are being prepared; it disables the upload button and swaps its
    // label.
    var preparing by remember { mutableStateOf(false) }
    // Файлы, выбранные в пикере, — ждут подтверждения и названия перед
    // отправкой на разработку.
    var picked by remember { mutableStateOf<PickedFiles.Result?>(null) }
    // Controls SourceDialog; each source choice sets this back to false before starting its own
    // step.
    var showSource by remember { mutableStateOf(false) }
    // Kept as a raw MutableState so loadOwnRecordings can write it from a coroutine. Null keeps
    // the own-recordings dialog closed; an empty list opens it with its empty message.
    val ownState = remember { mutableStateOf<List<Recordings.Item>?>(null) }
    var ownRecordings by ownState
    // Shared result handler for both pickers; an empty list, as when the user cancels, does
    // nothing and leaves preparing false.
    val processUris: (List<Uri>) -> Unit = { uris ->
        if (uris.isNotEmpty()) {
            preparing = true
            scope.launch {
                // PrepareUploads is passed as the block of withContext, so preparation runs on the
                // IO dispatcher and its PickedFiles.Result is returned to this coroutine.
                val result = withContext(Dispatchers.IO, PrepareUploads(context, uris))
                // The dialog opens with whatever prepare accepted and rejected.
                preparing = false
                picked = result
            }
        }
    }
    // Document picker restricted to PickedFiles.MIME_TYPES when launched; its URIs go through the
    // same preparation as gallery picks.
    val filesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { processUris(it) }
    // Галерея — системный фото/видео-пикер.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { processUris(it) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Стандарты",
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge,
            )
            // After the first load, incrementing refresh here is the only way to refetch
            // standards.
            IconButton(
                onClick = { refresh++ },
                content = { Icon(Icons.Filled.Refresh, contentDescription = null) },
            )
        }

        // Disabled while a selection is still being prepared, so a second picker cannot be started
        // until picked has been set.
        OutlinedButton(
            onClick = { showSource = true },
            enabled = !preparing,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            Icon(Icons.Filled.UploadFile, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (preparing) "Проверяем файлы…" else "Загрузить с телефона")
        }

        // A failed fetch shows its message above the list, while standards loaded earlier stay
        // visible below it.
        error?.let { Text(it, color = danger, modifier = Modifier.padding(16.dp)) }

        // Upload rows come first, then standards, then the empty hint. Finished work is filtered
        // out except FAILED, so succeeded and cancelled uploads leave the queue while failures
        // stay visible with their error.
        LazyColumn(Modifier.fillMaxSize()) {
            // Очередь загрузок: статусы, прогресс, ошибка.
            val uploads = workInfos.filter { !it.state.isFinished || it.state == WorkInfo.State.FAILED }
            // Composable classes are called from a lambda: the item content itself must be a lambda.
            val upload = UploadItemContent(uploads, open)
            // Upload rows are keyed by their WorkInfo id as a string, so each row keeps its
            // identity as the queue changes.
            items(
                uploads.size,
                key = UploadKeyLambda({ it.id.toString() }, uploads),
                contentType = UploadContentTypeLambda(DefaultContentType, uploads),
            ) { upload(this, it) }

            // Each click builds a StandardItemOpenAction for the clicked item and invokes it at
            // once, which calls open with that item's id.
            val standard = StandardItemContent(standards) { StandardItemOpenAction(open, it)() }
            items(
                standards.size,
                key = StandardKeyLambda({ it.id }, standards),
                contentType = StandardContentTypeLambda(DefaultContentType, standards),
            ) { standard(this, it) }
            // Requires an empty list and no error, so the hint also shows before the first fetch
            // has returned.
            if (standards.isEmpty() && error == null) item {
                Text(
                    "Пока пусто. Загрузите первое видео — кнопка выше "
                        + "или «Поделиться → TWI Pro» в любом приложении.",
                    color = muted, modifier = Modifier.padding(16.dp),
                )
            }
        }
    }

    // The dialogs below sit outside the Column. Each is shown while its own state is set:
    // showSource true, ownRecordings non-null or picked non-null.
    if (showSource) {
        SourceDialog(
            onDismiss = { showSource = false },
            onOwn = {
                showSource = false
                scope.launch { loadOwnRecordings(context, ownState) }
            },
            onGallery = {
                showSource = false
                galleryLauncher.launch(PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            },
            onFiles = {
                showSource = false
                filesLauncher.launch(PickedFiles.MIME_TYPES)
            },
        )
    }

    // onNext builds a PickedFiles.Result directly from the chosen recordings with no rejections,
    // skipping the URI preparation that picker results go through.
    ownRecordings?.let { list ->
        OwnRecordingsDialog(
            list = list,
            onDismiss = { ownRecordings = null },
            onNext = { chosen ->
                ownRecordings = null
                picked = PickedFiles.Result(
                    files = chosen.map {
                        // The size is read from the file at this moment, and the file is
                        // identified by its absolute path rather than a URI.
                        PickedFile(it.file.name, it.file.length(), path = it.file.absolutePath)
                    },
                    rejected = emptyList(),
                )
            },
        )
    }

    // onSend enqueues the files with the already trimmed title and then clears picked; dismissing
    // discards the selection without enqueuing anything.
    picked?.let { result ->
        SendPickedDialog(
            result = result,
            onDismiss = { picked = null },
            onSend = { title ->
                UploadWorker.enqueue(context, result.files, title)
                picked = null
            },
        )
    }
}

/** Выбор источника: свои записи, галерея или файлы. */
@Composable
private fun SourceDialog(
    onDismiss: () -> Unit,
    onOwn: () -> Unit,
    onGallery: () -> Unit,
    onFiles: () -> Unit,
) {
    // Has no confirm action: tapping a source row, Отмена or dismissing are the only ways out.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Откуда загрузить?") },
        text = {
            Column {
                SourceRow(Icons.Filled.Videocam, "Снятые в приложении",
                    "Видео с вкладки «Камера»", onOwn)
                SourceRow(Icons.Filled.PhotoLibrary, "Галерея",
                    "Видео и фото на телефоне", onGallery)
                SourceRow(Icons.Filled.Description, "Файлы",
                    "PDF, Word, Excel, аудио, загрузки, облако", onFiles)
            }
        },
    )
}

/** Строка выбора источника — галерея, файлы или свои записи. */
@Composable
private fun SourceRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is the touch target, not just the icon or text.
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = accent)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, fontSize = 16.sp)
            Text(subtitle, color = muted, fontSize = 12.sp)
        }
    }
}

/** Свои записи: видео, снятые на вкладке «Камера». */
@Composable
private fun OwnRecordingsDialog(
    list: List<Recordings.Item>,
    onDismiss: () -> Unit,
    onNext: (List<Recordings.Item>) -> Unit,
) {
    // Keyed on list, so a freshly loaded list of recordings starts with nothing chosen. The raw
    // state is handed to each row so rows can write it.
    val chosenState = remember(list) { mutableStateOf(setOf<String>()) }
    val chosen by chosenState
    // Remembered so one formatter is created per dialog and shared by every row.
    val stamp = remember { SimpleDateFormat("d MMM, HH:mm", Locale("ru")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (list.isEmpty()) {
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            } else {
                // Passes the chosen items in list order by matching names; stays disabled until at
                // least one is chosen.
                TextButton(
                    onClick = { onNext(list.filter { it.file.name in chosen }) },
                    enabled = chosen.isNotEmpty(),
                ) { Text("Далее") }
            }
        },
        dismissButton = {
            if (list.isNotEmpty()) TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Снятые в приложении") },
        text = {
            if (list.isEmpty()) Text(
                "Пока нет видео, снятых на вкладке «Камера».",
                color = muted,
            ) else LazyColumn {
                // A single row object serves every index.
                val row = OwnRecordingsItemContent(list, chosenState, stamp)
                // The cast is needed because OwnRecordingsItemsKey returns Any? while items wants
                // a non-null key; File.name is never null. Content type is null for every row, so
                // all rows share one type.
                @Suppress("UNCHECKED_CAST")
                items(
                    list.size,
                    key = OwnRecordingsItemsKey({ (it as Recordings.Item).file.name }, list) as (Int) -> Any,
                    contentType = OwnRecordingsItemsContentType(OwnRecordingsItemsNullKey, list),
                ) { row(this, it) }
            }
        },
    )
}

/**
 * Returns null for zero or negative input so callers can drop the label. Otherwise it shows
 * minutes and zero-padded seconds with any sub-second part truncated. For example, 65400 ms gives
 * 65 s, shown as 1:05. Hours are not split out, so 3723000 ms gives 62:03.
 */
internal fun durationLabel(ms: Long): String? {
    if (ms <= 0) return null
    val total = ms / 1000
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * Подтверждение: показываем, что именно уйдёт на разработку стандарта, и
 * даём назвать стандарт.
 */
@Composable
private fun SendPickedDialog(
    result: PickedFiles.Result,
    onDismiss: () -> Unit,
    onSend: (title: String) -> Unit,
) {
    // Keyed on result, so the title starts empty for each new selection.
    var title by remember(result) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (result.files.isEmpty()) {
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            } else {
                // Enabled only for a non-blank title, and the trimmed title is what gets sent.
                TextButton(onClick = { onSend(title.trim()) }, enabled = title.isNotBlank()) {
                    Text("Начать разработку")
                }
            }
        },
        dismissButton = {
            if (result.files.isNotEmpty()) {
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
        title = {
            Text(if (result.files.isEmpty()) "Файлы не подходят" else "Отправить на разработку стандарта?")
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (result.files.isNotEmpty()) {
                    // Any count above one uses the same fixed plural wording.
                    Text(
                        if (result.files.size == 1) "Файл станет материалом нового стандарта."
                        else "${result.files.size} файла(ов) станут материалами одного нового стандарта.",
                        color = muted, fontSize = 13.sp,
                    )
                    result.files.forEach { file ->
                        Text(
                            "${file.name} · ${sizeLabel(file.size)}",
                            fontSize = 13.sp,
                        )
                    }
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        label = { Text("Название стандарта") },
                        singleLine = true,
                    )
                }
                // Rejected entries are plain strings, shown below the accepted files when there
                // are any.
                if (result.rejected.isNotEmpty()) {
                    Text(
                        "Не будут загружены:", color = danger, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    result.rejected.forEach { Text(it, color = muted, fontSize = 12.sp) }
                    Text(
                        "Подходят видео (mp4, mov, webm), фото, аудио, PDF, Word, Excel.",
                        color = muted, fontSize = 12.sp,
                    )
                }
            }
        },
    )
}

/**
 * From 1 MiB (1048576 bytes) up, sizes are shown in МБ with one decimal; 3670016 bytes gives 3.5,
 * printed as 3,5 under locales that use a comma. Below that, whole KiB are rounded down with a
 * floor of 1, so both 500 bytes and 0 bytes show 1 КБ.
 */
internal fun sizeLabel(bytes: Long): String = if (bytes >= 1 shl 20) {
    "%.1f МБ".format(bytes / 1024.0 / 1024)
} else {
    "${(bytes / 1024).coerceAtLeast(1)} КБ"
}

/** Строка очереди загрузок: название, статус и прогресс; готовый стандарт открывается по нажатию. */
@Composable
internal fun UploadRow(info: WorkInfo, open: (Int) -> Unit) {
    // The title is taken first from a tag starting with LABEL_TAG, with the prefix removed and
    // blank results skipped. Failing that, it comes from the progress data, then from the output
    // data, and finally falls back to Видео.
    val title = info.tags.firstOrNull { it.startsWith(UploadWorker.LABEL_TAG) }
        ?.removePrefix(UploadWorker.LABEL_TAG)?.takeIf { it.isNotBlank() }
        ?: info.progress.getString(UploadWorker.KEY_TITLE)
        ?: info.outputData.getString(UploadWorker.KEY_TITLE)
        ?: "Видео"
    // Defaults to 0 when the worker has not reported progress.
    val progress = info.progress.getInt(UploadWorker.KEY_PROGRESS, 0)
    // 0 means no standard id was output; the row is clickable only for a positive id.
    val standardId = info.outputData.getInt(UploadWorker.KEY_STANDARD, 0)

    Column(
        Modifier.fillMaxWidth()
            .clickable(enabled = standardId > 0) { open(standardId) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(title, fontSize = 16.sp)
        when (info.state) {
            // Without an error message in the output, the failure text says the previous file did
            // not upload.
            WorkInfo.State.FAILED -> Text(
                "Не загружено: ${info.outputData.getString(UploadWorker.KEY_ERROR) ?: "предыдущий файл не загрузился"}",
                color = danger, fontSize = 12.sp,
            )
            WorkInfo.State.BLOCKED -> Text("Ждёт предыдущий файл", color = muted, fontSize = 12.sp)
            // A runAttemptCount above zero means the work has already run and was put back in the
            // queue, so the last reported progress is shown.
            WorkInfo.State.ENQUEUED -> Text(
                if (info.runAttemptCount > 0) "Ждём связь, загрузка продолжится ($progress%)"
                else "В очереди на загрузку",
                color = muted, fontSize = 12.sp,
            )
            else -> {
                // Every other state lands here; given the screen's queue filter, that is in
                // practice RUNNING.
                Text("Загрузка $progress%", color = teal, fontSize = 12.sp)
                // Progress is reported as 0–100 and is scaled to the 0–1 range the indicator
                // takes.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
            }
        }
    }
    HorizontalDivider(color = panel)
}

/**
 * Reads the recordings on the IO dispatcher and assigns them back in the calling coroutine. Any
 * non-null list, even an empty one, opens OwnRecordingsDialog.
 */
internal suspend fun loadOwnRecordings(ctx: Context, own: MutableState<List<Recordings.Item>?>) {
    val list = withContext(Dispatchers.IO) { Recordings.list(ctx) }
    own.value = list
}

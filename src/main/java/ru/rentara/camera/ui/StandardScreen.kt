/*
 * Shows one standard fetched by id. A composable polls the API until the record is loaded and no
 * longer busy, then lists an optional video, a processing status with retry and, when the version
 * content decodes as Jis, three tabs for steps, risk and questions. Screen state lives in state
 * holders: the loaded record, the last error and a tick counter. Bumping tick restarts polling, so
 * a retry or submitted answers lead to fresh data. The other composables only render parts of the
 * loaded record, except VideoPlayer, which owns a player, and QuestionsBlock, which collects
 * per-question answers and a free note for a callback.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.rentara.camera.TwiApp
import ru.rentara.camera.data.Jis
import ru.rentara.camera.data.StandardFull
import ru.rentara.camera.data.json

/**
 * Renders the standard with the given id and calls back when the arrow is tapped. The record,
 * error and tick are kept both as state objects and as delegated vars, so QuestionsItem receives
 * and writes the very holders this screen reads.
 */
@Composable
fun StandardScreen(id: Int, back: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as TwiApp
    val scope = rememberCoroutineScope()
    val stdState = remember { mutableStateOf<StandardFull?>(null) }
    var std by stdState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    var confirmRetry by remember { mutableStateOf(false) }
    // Statuses treated as unfinished. While the record has one of these, or its job is active,
    // polling goes on.
    val stillWorking = setOf("draft", "processing", "generating")

    // Poll while the standard is not loaded yet or still being processed
    LaunchedEffect(id, tick) {
        // The effect is cancelled and restarted whenever id or tick changes. Each pass fetches
        // once, and a failure only records its message, so the last loaded record stays on screen.
        // Example: if the first fetch fails, std is null, the loop doesn't break and it retries
        // after 5 s. Status "processing" keeps looping. Any status outside the set, with no job or
        // an inactive one, ends the loop.
        while (true) {
            runCatching { app.api.standard(id) }.onSuccess {
                std = it
                error = null
            }.onFailure { error = it.message }
            val current = std
            // When current is null, both checks are false, but the null check on the next line
            // still keeps the loop alive.
            val busy = current?.job?.active == true || current?.status in stillWorking
            if (current != null && !busy) break
            delay(5000)
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Text("←", color = ink, style = MaterialTheme.typography.headlineMedium) }
            Text(std?.title ?: "Стандарт", maxLines = 2, style = MaterialTheme.typography.titleMedium)
        }
        // The error shows above the content even while an older record is displayed.
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = danger) }
        val current = std
        // Until the first successful fetch, only the header and any error render.
        if (current == null) return@Column
        // Only the first video source that has a url is played. If there is none, no player item
        // is added.
        val videoUrl = current.sources.firstOrNull { it.type == "video" && it.url != null }?.url
        // Decoding is remembered per version number, so content arriving under the same number
        // reuses the earlier result. Missing content or a failed decode gives null, and then no
        // tabs and no questions appear, only video and status.
        val jis = remember(current.version?.no) {
            current.version?.content?.let { runCatching { json.decodeFromJsonElement(Jis.serializer(), it) }.getOrNull() }
        }
        // The opening tab is picked once: questions (2) when the first loaded record has any,
        // otherwise steps (0). Later polls don't change it.
        var tab by remember { mutableIntStateOf(if (current.questions.isEmpty()) 0 else 2) }
        LazyColumn(Modifier.fillMaxSize()) {
            videoUrl?.let { item { VideoPlayer(it) } }
            item {
                StatusBlock(current) {
                    // A job in "unknown" state asks for confirmation first, while any other retry
                    // starts at once. Retry failures are swallowed and tick still increments, so
                    // polling resumes either way.
                    if (current.job?.status == "unknown") {
                        confirmRetry = true
                    } else {
                        scope.launch {
                            runCatching { app.api.retry(id) }
                            tick += 1
                        }
                    }
                }
            }
            if (jis != null) {
                item {
                    ScrollableTabRow(selectedTabIndex = tab, edgePadding = 12.dp) {
                        Tab(tab == 0, { tab = 0 }) { Text("ЖИС") }
                        Tab(tab == 1, { tab = 1 }) { Text("Риск") }
                        // The label gets a " · n" suffix only when n > 0, e.g. "Вопросы · 3".
                        Tab(tab == 2, { tab = 2 }) { Text("Вопросы${current.questions.size.takeIf { it > 0 }?.let { " · $it" }.orEmpty()}") }
                    }
                }
                when (tab) {
                    0 -> jisItems(jis, this)
                    1 -> item { RiskBlock(jis) }
                    // Bumping tick on success restarts polling to track the processing that the
                    // answers start.
                    else -> item { QuestionsItem(current, scope, app, id, stdState, tickState, errorState) }
                }
            }
        }
    }

    // Confirmation path for the unknown-status retry. Confirming runs the same retry and tick bump
    // as the direct path.
    if (confirmRetry) {
        AlertDialog(
            onDismissRequest = { confirmRetry = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRetry = false
                    scope.launch {
                        runCatching { app.api.retry(id) }
                        tick += 1
                    }
                }) { Text("Повторить") }
            },
            dismissButton = { TextButton(onClick = { confirmRetry = false }) { Text("Отмена") } },
            title = { Text("Повторить обработку?") },
            text = { Text("Обработка будет запущена заново.") },
        )
    }
}

@Composable
private fun VideoPlayer(url: String) {
    val context = LocalContext.current
    // Each URL gets its own player. The DisposableEffect below releases it when the URL changes or
    // the screen leaves composition, and update hands the view the current one.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
        factory = { PlayerView(it).apply { setPlayer(player) } },
        update = { it.player = player },
    )
}

/**
 * A job whose status is "failed" or "unknown" overrides the record status with an error label and
 * adds the retry button. Otherwise the text and colour pair comes from statusLabel. An active job
 * adds its progress text, or a fallback chosen by job type, plus an indeterminate bar. Each failed
 * source is listed with its error.
 */
@Composable
private fun StatusBlock(std: StandardFull, retry: () -> Unit) {
    val job = std.job
    val failed = job?.let { it.status == "failed" || it.status == "unknown" } == true
    val label = if (failed) "ошибка обработки" to danger else statusLabel(std.status)
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(label.first, color = label.second, fontWeight = FontWeight.Medium)
        if (job != null && job.active) {
            Text(job.progress ?: if (job.type == "chat") "Учитываем ответы…" else "Обработка…", color = muted, fontSize = 13.sp)
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp))
        }
        if (failed) {
            Text(job?.error ?: "Обработка не удалась", color = danger, fontSize = 13.sp)
            OutlinedButton(onClick = retry, Modifier.padding(top = 6.dp)) { Text("Повторить") }
        }
        std.sources.filter { it.status == "failed" }.forEach {
            Text("Источник: ${it.error}", color = danger, fontSize = 12.sp)
        }
    }
}

/**
 * Adds the steps view to the lazy list as separate items: a header with the operation name, then
 * for each block a title item and one item per step, so long step lists compose lazily. Step
 * numbers restart at 1 in each block.
 */
private fun jisItems(jis: Jis, scope: LazyListScope) {
    scope.item {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(jis.operationName, style = MaterialTheme.typography.titleMedium)
            if (jis.operationType.isNotBlank()) Text(jis.operationType, color = muted, fontSize = 13.sp)
        }
    }
    for (block in jis.blocks) {
        // Compose requires keys to be unique across the list, so a block's id, or its name when
        // the id is blank, must not repeat. Step items have no key and are tracked by position.
        scope.item(key = block.id.ifBlank { block.name }) {
            Text(block.name, Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp), color = accent, fontWeight = FontWeight.Medium)
        }
        scope.items(block.steps.size) { index ->
            val step = block.steps[index]
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(panel).padding(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(lightColor(step.riskLight)))
                    Spacer(Modifier.width(8.dp))
                    Text("${index + 1}. ${step.step}", fontWeight = FontWeight.Medium)
                }
                for (point in step.keyPoints) {
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text(point.category, Modifier.width(26.dp), color = accent, fontSize = 12.sp)
                        Column {
                            Text(point.text, fontSize = 14.sp)
                            if (point.reason.isNotBlank()) Text(point.reason, color = muted, fontSize = 12.sp)
                            // Only the "needs_clarification" status gets a marker. Other statuses
                            // show nothing extra.
                            if (point.status == "needs_clarification") Text("нужно уточнение", color = accent, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps a risk light name to a palette colour. Null or any unlisted value falls back to muted.
 */
private fun lightColor(light: String?): Color = when (light) {
    "red" -> danger
    "orange" -> accent
    "green" -> ok
    else -> muted
}

/**
 * Shows the risk tab, printing missing values as a dash: a = 3 with b null reads "A 3 · B — …".
 * Each nature shows its type and consequence, plus the affected text when it isn't blank.
 */
@Composable
private fun RiskBlock(jis: Jis) {
    val risk = jis.risk
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (risk == null) {
            Text("Оценки риска нет", color = muted)
        } else {
            Text("Класс риска: ${risk.riskClass ?: "—"}", fontWeight = FontWeight.Medium)
            Text("A ${risk.a ?: "—"} · B ${risk.b ?: "—"} · C ${risk.c ?: "—"} · RPN ${risk.rpn ?: "—"}", color = muted)
            for (nature in risk.natures) {
                Column(Modifier.padding(top = 6.dp)) {
                    Text(nature.type, color = accent)
                    Text(nature.consequence, fontSize = 14.sp)
                    if (nature.affected.isNotBlank()) Text(nature.affected, color = muted, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Answers are kept in a map keyed by question id. The callback receives only the non-blank answers
 * and the trimmed note.
 */
@Composable
internal fun QuestionsBlock(full: StandardFull, onSubmit: (Map<String, String>, String) -> Unit) {
    // The answer map is cleared when the version number or the question count changes. The note
    // survives a count change and resets only with a new version.
    val answers = remember(full.version?.no, full.questions.size) { mutableStateMapOf<String, String>() }
    var note by remember(full.version?.no) { mutableStateOf("") }
    val busy = full.job?.active == true
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (full.questions.isEmpty()) Text("Открытых вопросов нет. Можно написать уточнение ниже.", color = muted)
        for (question in full.questions) {
            // Questions without an id are skipped entirely, since their answers couldn't be keyed.
            val qid = question.id ?: continue
            Column {
                Text(question.text, fontSize = 14.sp)
                val where = listOfNotNull(question.step, question.keyPoint).takeIf { it.isNotEmpty() }?.joinToString(" · ")
                if (where != null) Text(where, color = muted, fontSize = 12.sp)
                OutlinedTextField(
                    value = answers[qid].orEmpty(),
                    onValueChange = { answers[qid] = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Ваш ответ") },
                )
            }
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Уточнение") },
        )
        Button(
            onClick = { onSubmit(answers.filterValues { it.isNotBlank() }, note.trim()) },
            enabled = !busy && (note.isNotBlank() || answers.values.any { it.isNotBlank() }),
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text(if (busy) "Обрабатывается…" else "Отправить ответы") }
        if (full.messages.isNotEmpty()) {
            Text("Переписка", Modifier.padding(top = 8.dp), color = muted)
            // Only the last six messages appear, each cut to 600 characters. Role "user" is
            // labelled as the user's, and any other role as the assistant's.
            for (message in full.messages.takeLast(6)) {
                val mine = message.role == "user"
                Text(
                    (if (mine) "Вы: " else "ИИ: ") + message.content.take(600),
                    color = if (mine) Color.White else Color(0xFF8FD3DD),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

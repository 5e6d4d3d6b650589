/*
 * Renders the settings screen as one scrolling column. It reads account and server details from
 * the app-wide preferences object and shows the speech mode from the live view model. Two sliders
 * write the frame interval and JPEG quality straight back to those preferences, and a logout
 * button clears the stored session and key.
 */
package ru.rentara.camera.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.rentara.camera.TwiApp
import ru.rentara.camera.live.LiveViewModel

@Composable
fun SettingsScreen(live: LiveViewModel) {
    // The cast assumes the application class is TwiApp; any other application class throws
    // ClassCastException here.
    val prefs = (LocalContext.current.applicationContext as TwiApp).prefs
    // remember without keys keeps the first value read from prefs across recompositions, so the
    // sliders drive these states rather than re-reading prefs.
    var interval by remember { mutableFloatStateOf(prefs.intervalSec.toFloat()) }
    var quality by remember { mutableFloatStateOf(prefs.jpegQuality.toFloat()) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Настройки", style = MaterialTheme.typography.titleLarge)
        Text("Аккаунт: ${prefs.userName}", fontSize = 14.sp)
        Text("Сервер: ${prefs.server}", fontSize = 13.sp, color = muted)

        Text("Анализ кадра раз в ${interval.toInt()} с", fontSize = 14.sp)
        Text("Чаще — точнее отслеживание, но больше запросов к модели. Одинаковые кадры не отправляются.", color = muted, fontSize = 12.sp)
        // With steps = 8 there are eight stops between the ends, so the slider snaps to whole
        // seconds 1 through 10. Prefs are written on every change during a drag, not only on
        // release.
        Slider(value = interval, onValueChange = { interval = it; prefs.intervalSec = it.toInt() }, valueRange = 1f..10f, steps = 8)

        Text("Качество кадра: ${quality.toInt()}", fontSize = 14.sp)
        // This slider has no steps and is continuous, so toInt truncates: 72.9 is shown and stored
        // as 72.
        Slider(value = quality, onValueChange = { quality = it; prefs.jpegQuality = it.toInt() }, valueRange = 40f..95f)

        Text("Распознавание речи: ${live.speechMode}", fontSize = 14.sp)
        Text(
            "Речь распознаёт сам телефон, на сервер уходит только готовый текст. Без интернета работает, если в телефоне установлен русский офлайн-пакет распознавания (Настройки Android → Язык → Распознавание речи).",
            color = muted, fontSize = 12.sp,
        )

        Text("Очки", fontSize = 14.sp)
        Text(
            "Камеру и звук AI-очков можно будет выбрать, когда очки будут подключены. Сейчас используются камера телефона и его динамик или наушники: подключённые наушники выбираются сами.",
            color = muted, fontSize = 12.sp,
        )

        // Only clears the stored session id and key; this handler does not navigate away.
        OutlinedButton(onClick = {
            prefs.liveSessionId = 0
            prefs.saveKey(null)
        }) { Text("Выйти (стереть ключ)") }
        Text("Ключ входа этого телефона можно отозвать в веб-версии: раздел «API-ключи».", color = muted, fontSize = 12.sp)
    }
}

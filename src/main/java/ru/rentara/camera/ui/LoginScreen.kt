/*
 * Shows the sign-in form and signs the user in. The server, e-mail and password fields live in
 * remembered Compose state, and the server field starts from the stored address. The button
 * launches `app.api.login` in a coroutine tied to this composition. On success the server, the
 * returned user name and the key go into `app.prefs`. On failure the exception's message appears
 * above the button. A `busy` flag disables the button and changes its label while the request
 * runs.
 */
package ru.rentara.camera.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.rentara.camera.TwiApp

/** Вход: сервер, e-mail и пароль. Ключ сохраняется в Prefs, и MainActivity сама переходит дальше. */
@Composable
fun LoginScreen() {
    // The application object must be a `TwiApp`, since both the stored settings (`prefs`) and the
    // network client (`api`) come from it.
    val app = LocalContext.current.applicationContext as TwiApp
    val scope = rememberCoroutineScope()
    // Only the server is prefilled from prefs; e-mail and password start empty on every new
    // composition.
    var server by remember { mutableStateOf(app.prefs.server) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null means no message is shown; each new attempt clears it before the request starts.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Вход", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Сервер") }, singleLine = true)
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // An exception whose message is null leaves `error` null, so a failure can end with no
        // text shown.
        error?.let { Text(it, color = danger) }
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // Device label sent with the login: manufacturer and model joined by one
                    // space.
                    val device = "${Build.MANUFACTURER} ${Build.MODEL}"
                    // Server and e-mail are trimmed; the password is passed as typed, so leading
                    // or trailing spaces count.
                    runCatching { app.api.login(server.trim(), email.trim(), password, device) }
                        .onSuccess {
                            app.prefs.server = server
                            app.prefs.userName = it.user.name
                            // The key is written after the server and user name, so anything
                            // reacting to a stored key finds both already set.
                            app.prefs.saveKey(it.key)
                        }
                        .onFailure { error = it.message }
                    // Reached on both outcomes, because `runCatching` absorbs the failure instead
                    // of ending the coroutine.
                    busy = false
                }
            },
            enabled = !busy && server.isNotBlank() && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Входим…" else "Войти") }
    }
}

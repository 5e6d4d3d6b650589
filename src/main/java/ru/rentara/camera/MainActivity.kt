/*
 * Hosts the Compose UI in one activity. It sets the system bars, makes the API's unauthorized
 * callback clear the stored key, and then picks the screen by observing that key. Clearing the key
 * therefore re-renders the UI straight to login.
 */
package ru.rentara.camera

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rentara.camera.ui.LoginScreen
import ru.rentara.camera.ui.TwiTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: все иконки статус-бара/навигации белые.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK),
        )
        // The cast throws ClassCastException if the running Application is not a TwiApp.
        val app = application as TwiApp
        // Отказ в авторизации → сразу снять сессию, чтобы экран переключился на логин.
        app.api.onUnauthorized = { app.prefs.saveKey(null) }
        setContent {
            TwiTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Без ключа — показываем только вход; с ключом — основная навигация.
                    val key by app.prefs.keyFlow.collectAsStateWithLifecycle()
                    // Updates arrive only while the activity is at least STARTED. A null from
                    // saveKey(null) swaps in LoginScreen on the next recomposition.
                    if (key == null) LoginScreen() else MainNav()
                }
            }
        }
    }
}

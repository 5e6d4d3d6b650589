package ru.rentara.camera

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.rentara.camera.live.LiveViewModel
import ru.rentara.camera.ui.SettingsScreen

/** Navigation destination that shows the settings screen for the shared live view model. */
class SettingsDestination(private val live: LiveViewModel) {

    /**
     * Operator invoke lets the destination be called like a composable function.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Every call passes the same LiveViewModel given at construction.
        SettingsScreen(live)
    }
}

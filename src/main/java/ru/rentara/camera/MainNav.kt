package ru.rentara.camera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.rentara.camera.live.LiveViewModel
import ru.rentara.camera.ui.LiveScreen
import ru.rentara.camera.ui.StandardScreen
import ru.rentara.camera.ui.StandardsScreen

/** Основная навигация: «Камера», «Стандарты», «Настройки»; одна LiveViewModel на камеру и настройки. */
@Composable
fun MainNav() {
    val nav = rememberNavController()
    val live: LiveViewModel = viewModel()
    val settings = remember(live) { SettingsDestination(live) }
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val tabs = listOf(
        Triple("live", "Камера", Icons.Filled.Videocam),
        Triple("standards", "Стандарты", Icons.Filled.Description),
        Triple("settings", "Настройки", Icons.Filled.Settings),
    )
    Scaffold(
        bottomBar = {
            NavigationBar {
                for ((target, label, icon) in tabs) {
                    NavigationBarItem(
                        selected = route == target || (target == "standards" && route == "standard/{id}"),
                        onClick = {
                            nav.navigate(target) {
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            NavHost(nav, startDestination = "live") {
                composable("live") { LiveScreen(live) }
                composable("standards") { StandardsScreen(open = { nav.navigate("standard/$it") }) }
                composable("standard/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
                    StandardScreen(it.arguments?.getInt("id") ?: 0, back = { nav.popBackStack() })
                }
                composable("settings") { settings(this, it) }
            }
        }
    }
}

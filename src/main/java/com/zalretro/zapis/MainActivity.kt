/*
 * Launcher activity that forces light system bars, draws edge to edge and hosts the Compose root.
 * It turns the "open" and "route" intent extras into flags on AppNavEvents, both at creation and
 * when a new intent reaches the running activity.
 */
package com.zalretro.zapis

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zalretro.zapis.media.AppNavEvents
import com.zalretro.zapis.media.CaptureFlags
import com.zalretro.zapis.media.VoiceSession
import com.zalretro.zapis.ui.detail.DetailScreen
import com.zalretro.zapis.ui.home.HomeScreen
import com.zalretro.zapis.ui.schema.SchemaScreen
import com.zalretro.zapis.ui.settings.SettingsScreen
import com.zalretro.zapis.ui.video.VideoScreen
import com.zalretro.zapis.ui.voice.VoiceScreen
import com.zalretro.zapis.update.UpdateCenter
import com.zalretro.zapis.update.UpdateInstaller
import com.zalretro.zapis.update.UpdatePrefs

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ПРИНУДИТЕЛЬНО СВЕТЛЫЕ системные бары: входим в «светлый» режим.
        val barBg = 0xFFF4F6F8.toInt()  // цвет системных баров
        // Both bars use the same light style, with one colour for light and dark themes.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(barBg, barBg),
            navigationBarStyle = SystemBarStyle.light(barBg, barBg)
        )
        // This runs before setContent, so any flags from the launch intent are set before the
        // first composition.
        consumeOpenExtra(intent)
        setContent {
            ZapisRoot()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes later getIntent calls return the newest intent, not the one that first
        // started the activity.
        setIntent(intent)
        consumeOpenExtra(intent)
    }

    private fun consumeOpenExtra(intent: Intent?) {
        val target = intent?.getStringExtra(EXTRA_OPEN)
        if (target == OPEN_VOICE) {
            AppNavEvents.openVoice.value = true
        }
        // The route extra is checked separately, so one intent can set both the voice flag and a
        // route.
        intent?.getStringExtra(EXTRA_ROUTE)?.let { route ->
            AppNavEvents.openRoute.value = route
        }
    }

    companion object {
        const val EXTRA_OPEN = "open"
        const val EXTRA_ROUTE = "route"
        const val OPEN_VOICE = "voice"
    }
}

/**
 * Hosts the app's navigation graph, with a home screen leading to voice, video, schema, settings
 * and per-object detail screens. Flows in AppNavEvents request navigation from outside the
 * composable tree, and each is reset once it has been handled. A destination listener saves every
 * visited route through UpdatePrefs. A pending update is offered again whenever the update flag or
 * either recording state changes.
 */
@Composable
fun ZapisNav() {
    val context = LocalContext.current
    val nav = rememberNavController()
    val openVoice by AppNavEvents.openVoice.collectAsState()
    val openRoute by AppNavEvents.openRoute.collectAsState()
    val voiceState by VoiceSession.state.collectAsState()
    val videoRecording by CaptureFlags.videoRecording.collectAsState()
    val pendingUpdate by UpdateCenter.pending.collectAsState()

    // Setting openVoice back to false after navigating lets a later true value run the effect
    // again, and launchSingleTop stops repeated requests from stacking copies of the voice screen.
    LaunchedEffect(openVoice) {
        if (openVoice) {
            nav.navigate(Routes.Voice) { launchSingleTop = true }
            AppNavEvents.openVoice.value = false
        }
    }
    // A null route means there is no request, and clearing it back to null lets the same route
    // string trigger navigation again.
    LaunchedEffect(openRoute) {
        val route = openRoute ?: return@LaunchedEffect
        // navigate throws for a route that matches no destination, such as another app's extra;
        // that route is dropped.
        try { nav.navigate(route) { launchSingleTop = true } } catch (_: IllegalArgumentException) {}
        AppNavEvents.openRoute.value = null
    }
    // Persist the last visited route, resolving the detail pattern to its concrete id.
    DisposableEffect(nav) {
        // The listener reads the current back stack entry so that the "id" argument is available.
        // For pattern "detail/{id}" with id "42", it saves Routes.detail("42"), while a blank or
        // missing id saves the raw pattern.
        val listener = NavController.OnDestinationChangedListener { controller, _, _ ->
            val entry = controller.currentBackStackEntry ?: return@OnDestinationChangedListener
            val pattern = entry.destination.route ?: return@OnDestinationChangedListener
            val resolved = if (pattern.startsWith("detail")) {
                val id = entry.arguments?.getString("id")
                if (id.isNullOrBlank()) pattern else Routes.detail(id)
            } else {
                pattern
            }
            UpdatePrefs(context).saveRoute(resolved)
        }
        nav.addOnDestinationChangedListener(listener)
        // Removing the listener on dispose keeps it from outliving this composition.
        onDispose { nav.removeOnDestinationChangedListener(listener) }
    }
    // The recording flags are keys only, so the update is offered again when a recording starts or
    // stops, although the body checks only pendingUpdate.
    LaunchedEffect(pendingUpdate, voiceState.recording, videoRecording) {
        if (pendingUpdate) UpdateInstaller.offer(context, silentCheck = false)
    }
    NavHost(navController = nav, startDestination = Routes.Home) {
        composable(Routes.Home) {
            HomeScreen(
                onVoice = { nav.navigate(Routes.Voice) },
                onVideo = { nav.navigate(Routes.Video) },
                onSchema = { nav.navigate(Routes.Schema) },
                onSettings = { nav.navigate(Routes.Settings) },
                onOpen = { id -> nav.navigate(Routes.detail(id)) },
            )
        }
        composable(Routes.Voice) { VoiceScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.Video) { VideoScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.Schema) { SchemaScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.Settings) { SettingsScreen(onBack = { nav.popBackStack() }) }
        composable(
            Routes.Detail,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack ->
            val id = backStack.arguments?.getString("id").orEmpty()
            DetailScreen(id = id, onBack = { nav.popBackStack() })
        }
    }
}

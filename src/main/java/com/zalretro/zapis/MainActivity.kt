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
import com.zalretro.zapis.media.AppNavEvents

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

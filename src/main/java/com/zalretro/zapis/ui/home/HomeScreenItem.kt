/*
 * Builds the header block of the home list as a composable extension on LazyItemScope: a title row
 * with a settings button, two info chips, three equal-width action buttons, an optional recording
 * banner and a search field. Click handlers arrive as lambdas and are only forwarded to onClick.
 * The banner reads the shared voice State, and the search field writes input straight into the
 * caller-owned query MutableState.
 */
package com.zalretro.zapis.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalretro.zapis.logic.ProjectCalendar
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.media.VoiceUi
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange
import com.zalretro.zapis.ui.theme.zapisCard

// Header item of the home list: title, day chips, quick actions, recording banner and search field.
class HomeScreenItem(
	private val onVoice: () -> Unit,
	private val onSettings: () -> Unit,
	private val todayLabel: String?,
	private val day: Int,
	private val onVideo: () -> Unit,
	private val onSchema: () -> Unit,
	private val voice: State<VoiceUi>,
	private val query: MutableState<String>,
) {

	/**
	 * Callable only inside a lazy list item scope; emits its rows directly, with no wrapping
	 * container of its own.
	 */
	@Composable
	fun LazyItemScope.invoke() {
		Row(verticalAlignment = Alignment.CenterVertically) {
			// weight(1f) gives the title column all width left beside the settings button, so the
			// text centers in that space rather than across the whole row.
			Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
				Text(text = "Запись 1 клик", color = navy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
				Text(text = "Проект BSD · 12 лет", color = muted, fontSize = 14.sp)
			}
			IconButton(onClick = onSettings) {
				Icon(Icons.Outlined.Settings, contentDescription = "Настройки", tint = navy)
			}
		}
		Spacer(Modifier.height(16.dp))
		Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
			// The non-null assertion throws if todayLabel is null, so the caller must supply a
			// label before this composes.
			Chip(todayLabel!!)
			// day is shown as given against a fixed total, e.g. day 100 renders "День 100 из
			// 4383".
			Chip("День $day из ${ProjectCalendar.TOTAL_DAYS}")
		}
		Spacer(Modifier.height(18.dp))
		Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
			// Each button takes weight(1f), so the three split the row width equally after the 10
			// dp gaps; only the voice button is primary.
			BigAction("Голос", Icons.Outlined.Mic, primary = true, onClick = onVoice, modifier = Modifier.weight(1f))
			BigAction("Видео", Icons.Outlined.Videocam, primary = false, onClick = onVideo, modifier = Modifier.weight(1f))
			BigAction("Схема", Icons.Outlined.AccountTree, primary = false, onClick = onSchema, modifier = Modifier.weight(1f))
		}
		// Reading voice.value here makes the banner appear or disappear as recording status
		// changes.
		if (voice.value.recording) {
			Spacer(Modifier.height(12.dp))
			// Tapping the banner calls onVoice, the same handler as the voice button.
			Row(
				Modifier.fillMaxWidth().zapisCard().clickable(onClick = onVoice).padding(horizontal = 16.dp, vertical = 14.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				Box(Modifier.size(10.dp).clip(CircleShape).background(orange))
				Spacer(Modifier.width(10.dp))
				// The clock text updates whenever the voice state publishes a new elapsedMs.
				Text("Идёт запись голоса · ${formatClock(voice.value.elapsedMs)}", modifier = Modifier.weight(1f), color = navy, fontWeight = FontWeight.SemiBold)
				Text("Открыть", color = orange, fontWeight = FontWeight.SemiBold)
			}
		}
		Spacer(Modifier.height(16.dp))
		// The field is controlled: it shows query.value, and onValueChange writes each edit back,
		// which also passes the text to whoever reads query.
		TextField(
			value = query.value,
			onValueChange = { query.value = it },
			modifier = Modifier.fillMaxWidth(),
			placeholder = { Text("Поиск записей") },
			leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = muted) },
			singleLine = true,
			shape = RoundedCornerShape(18.dp),
			colors = TextFieldDefaults.colors(
				focusedContainerColor = Color.White,
				unfocusedContainerColor = Color.White,
				focusedIndicatorColor = Color.Transparent,
				unfocusedIndicatorColor = Color.Transparent,
				cursorColor = orange,
			),
		)
		Spacer(Modifier.height(8.dp))
	}
}

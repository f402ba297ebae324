/*
 * Builds the home screen: a scrolling list with a header, search and recordings grouped under date
 * sections. The repository list is filtered by the search text and split into date sections. These
 * are re-derived when the repository's shared revision counter or the query changes. Tapping a row
 * passes the recording's id to the caller, and the header's buttons go to the screen's callbacks.
 */
package com.zalretro.zapis.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalretro.zapis.zapisApp
import com.zalretro.zapis.data.Recording
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.logic.ProjectCalendar
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.logic.formatDate
import com.zalretro.zapis.logic.formatTime
import com.zalretro.zapis.logic.kindLabel
import com.zalretro.zapis.media.VoiceSession
import com.zalretro.zapis.ui.theme.bg
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange
import com.zalretro.zapis.ui.theme.zapisCard
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The query lives in this composable and is changed only through the setter lambdas passed to the
 * header and the empty state.
 */
@Composable
fun HomeScreen(onVoice: () -> Unit, onVideo: () -> Unit, onSchema: () -> Unit, onSettings: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val repository = remember { context.zapisApp().repository }
    // The revision is a key of the filtering block below, so any change to it re-reads the
    // repository.
    val revision by RecordingRepository.revision.collectAsState()
    val voiceState by VoiceSession.state.collectAsState()
    val zone = remember { ZoneId.systemDefault() }
    var query by remember { mutableStateOf("") }

    // Recordings matching the search text by title, kind label or formatted date.
    val items = remember(revision, query) {
        // The full list is re-read only when the revision or the query changes, not on every
        // recomposition.
        val all = repository.list()
        val q = query.trim()
        all.filter {
            // A blank search (only spaces, after trimming) keeps every recording. Title and kind
            // matches ignore case, but the date match is case-sensitive.
            q.isEmpty() ||
                it.title.contains(q, ignoreCase = true) ||
                kindLabel(it.kind).contains(q, ignoreCase = true) ||
                formatDate(it.createdAtEpochMs, zone).contains(q)
        }
    }
    // The sections are keyed on the filtered list, so they are regrouped only when the filtering
    // block produces a new result.
    val sections = remember(items) { groupByDate(items, zone) }
    // The date is not remembered, so the day number and label are recomputed on each
    // recomposition.
    val today = LocalDate.now()
    val dayNumber = ProjectCalendar.dayNumber(today)
    // The pattern gives day, month and year with dots, for example 2024-03-05 becomes 05.03.2024.
    val dateLabel = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("ru")).format(today)

    LazyColumn(
        Modifier.fillMaxSize().background(bg),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp)
    ) {
        item {
            HomeHeader(onVoice, onSettings, dateLabel, dayNumber, onVideo, onSchema, voiceState, query) { query = it }
        }
        // No sections means the repository is empty or nothing matches the query. The empty state
        // also gets the setter, so it can change the search.
        if (sections.isEmpty()) {
            item { EmptyHome(query) { query = it } }
        }
        sections.forEach { (label, records) ->
            item { SectionLabel(label) }
            // Rows are keyed by recording id, so ids must be unique across all sections for the
            // lazy list to accept them.
            items(records.size, key = { records[it].id }) { index ->
                RecordRow(records[index], zone) { onOpen(records[index].id) }
            }
        }
    }
}

/**
 * Shows short navy text on the shared card background.
 */
@Composable
fun Chip(text: String) {
    Text(
        text,
        Modifier.zapisCard().padding(horizontal = 12.dp, vertical = 8.dp),
        color = navy,
        fontSize = 13.sp
    )
}

/**
 * When primary is true, the circle is orange with a white icon; otherwise it is pale with an orange
 * icon. The whole card handles the click.
 */
@Composable
fun BigAction(title: String, icon: ImageVector, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.zapisCard().clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(if (primary) orange else Color(0xFFFFF1E8)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, title, tint = if (primary) Color.White else orange)
        }
        Spacer(Modifier.height(8.dp))
        Text(title, color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RecordRow(item: Recording, zone: ZoneId, onClick: () -> Unit) {
    // Only "voice" and "video" get their own icons; every other kind gets the tree icon.
    val icon: ImageVector = when (item.kind) {
        "voice" -> Icons.Outlined.Mic
        "video" -> Icons.Outlined.Videocam
        else -> Icons.Outlined.AccountTree
    }
    // A null, zero or negative duration adds nothing. A positive one adds a separator followed by
    // formatClock's output.
    val duration = item.durationMs?.takeIf { it > 0 }?.let { " · ${formatClock(it)}" }.orEmpty()
    // Unknown upload states map to an empty label, which the subtitle then omits.
    val state = when (item.uploadState) {
        "failed" -> "не отправилось"
        "pending" -> "отправится"
        "uploaded" -> "на сервере"
        else -> ""
    }
    Row(
        Modifier.fillMaxWidth().zapisCard().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFFFF1E8)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = navy)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = navy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle is the time, then the optional duration, then the optional upload
            // state, each joined with a dot separator.
            Text(
                formatTime(item.createdAtEpochMs, zone) + duration + if (state.isNotEmpty()) " · $state" else "",
                color = muted, fontSize = 13.sp
            )
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = muted)
    }
}

// Groups recordings by their formatted date, keeping first-seen order.
private fun groupByDate(items: List<Recording>, zone: ZoneId): List<Pair<String, List<Recording>>> =
    items.groupBy { formatDate(it.createdAtEpochMs, zone) }.toList()

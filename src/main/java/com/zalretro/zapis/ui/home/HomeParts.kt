package com.zalretro.zapis.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalretro.zapis.media.VoiceUi
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy

/** The list's header item: HomeScreenItem fed with the current voice state and the query setter. */
@Composable
fun LazyItemScope.HomeHeader(
    onVoice: () -> Unit, onSettings: () -> Unit, dateLabel: String?, dayNumber: Int,
    onVideo: () -> Unit, onSchema: () -> Unit, voiceState: VoiceUi, query: String, onQuery: (String) -> Unit,
) {
    val voice = rememberUpdatedState(voiceState)
    val currentQuery by rememberUpdatedState(query)
    val currentOnQuery by rememberUpdatedState(onQuery)
    // The header writes the search through a MutableState; this one reads and writes the caller's.
    val queryState = remember {
        object : MutableState<String> {
            override var value: String
                get() = currentQuery
                set(v) = currentOnQuery(v)
            override fun component1() = value
            override fun component2(): (String) -> Unit = { value = it }
        }
    }
    with(HomeScreenItem(onVoice, onSettings, dateLabel, dayNumber, onVideo, onSchema, voice, queryState)) { invoke() }
}

/** Shown when there is nothing to list: no recordings yet, or none that match the search. */
@Composable
fun EmptyHome(query: String, onQuery: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (query.isBlank()) {
            Text("Записей пока нет", color = navy, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("Нажмите «Голос», «Видео» или «Схема»", color = muted, fontSize = 14.sp)
        } else {
            Text("Ничего не найдено по «$query»", color = navy, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { onQuery("") }) { Text("Сбросить поиск") }
        }
    }
}

/** A day's heading above its recordings. */
@Composable
fun SectionLabel(label: String) {
    Text(label, Modifier.padding(top = 18.dp, bottom = 8.dp), color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/*
 * Shows a scrollable settings form for the server address, the token and the auto-upload flag,
 * along with controls for updates, log sharing and the app version. The fields are filled once
 * from the app's settings store and then kept only in local Compose state. They are written back
 * only when Save validates them and calls store.save with a new ServerSettings, so typing or
 * toggling alone persists nothing. The update section follows UpdateCenter's status and pending
 * flows as they emit, while the pending notes are read from UpdatePrefs.
 */
package com.zalretro.zapis.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalretro.zapis.data.ServerSettings
import com.zalretro.zapis.diag.AppLog
import com.zalretro.zapis.logic.uploadEndpoint
import com.zalretro.zapis.ui.theme.bg
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange
import com.zalretro.zapis.update.UpdateCenter
import com.zalretro.zapis.update.UpdateInstaller
import com.zalretro.zapis.update.UpdatePrefs
import com.zalretro.zapis.update.enqueueUpdateCheck
import com.zalretro.zapis.zapisApp

/**
 * onBack is called only by the arrow button at the top. The screen does not save on the way out,
 * so edits that were not saved are never written to the store.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { context.zapisApp().settings }
    // This snapshot is read once while the screen stays composed. The field states below copy from
    // it, so later changes to the store do not refresh the form while it is shown.
    val initial = remember { store.get() }

    var url by remember { mutableStateOf(initial.baseUrl) }
    var token by remember { mutableStateOf(initial.token) }
    var autoUpload by remember { mutableStateOf(initial.autoUpload) }
    // The token starts masked each time the screen is entered, because this flag is not persisted.
    var showToken by remember { mutableStateOf(false) }
    // message and error together drive the feedback line under Save. error picks the warning
    // color, and the text stays until the next Save press replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }

    val updateStatus by UpdateCenter.status.collectAsState()
    val updatePending by UpdateCenter.pending.collectAsState()
    val version = remember {
        // versionName can be null, and then the footer shows the version label with nothing after
        // it.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    Column(
        Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            Text("Настройки", color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Text(
            "Записи и так хранятся на телефоне. Сервер нужен, только если хотите копию у себя.",
            color = muted, modifier = Modifier.padding(bottom = 12.dp)
        )

        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("Адрес сервера") },
            placeholder = { Text("https://server.example") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("Токен") },
            singleLine = true,
            visualTransformation =
                if (showToken) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showToken = !showToken }) {
                    Icon(
                        if (showToken) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (showToken) "Скрыть токен" else "Показать токен"
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Отправлять новые записи сразу", color = navy, fontWeight = FontWeight.Medium)
                Text(
                    "Если нет интернета, отправка повторится сама.",
                    color = muted, fontSize = 13.sp
                )
            }
            Switch(checked = autoUpload, onCheckedChange = { autoUpload = it })
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                val cleanUrl = url.trim()
                if (cleanUrl.isNotEmpty() && uploadEndpoint(cleanUrl) == null) {
                    message = "Адрес должен начинаться с https:// или http://"
                    error = true
                    return@Button
                }
                if (autoUpload && (cleanUrl.isEmpty() || token.isBlank())) {
                    message = "Для автоотправки нужны адрес и токен"
                    error = true
                    return@Button
                }
                store.save(ServerSettings(cleanUrl, token.trim(), autoUpload))
                message = "Сохранено на этом телефоне"
                error = false
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White)
        ) { Text("Сохранить") }

        // Nothing is shown until the first Save press sets a message.
        message?.let {
            Text(it, color = if (error) Color(0xFFB3261E) else navy, modifier = Modifier.padding(top = 10.dp))
        }

        Spacer(Modifier.height(18.dp))

        // ---- Обновление ----
        OutlinedButton(
            onClick = { enqueueUpdateCheck(context, true) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) { Text("Проверить обновление") }

        // This button appears only while UpdateCenter.pending is true, and it hands installation
        // to UpdateInstaller.offer.
        if (updatePending) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { UpdateInstaller.offer(context, true) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White)
            ) { Text("Установить обновление") }
        }

        // Keyed on updatePending, so the notes are read again from UpdatePrefs only when the
        // pending flag changes, not on every recomposition.
        val pendingNotes = remember(updatePending) { UpdatePrefs(context).pendingNotes() }
        if (updateStatus != null || pendingNotes.isNotBlank()) {
            // The live status takes priority, and the notes are added only when the status is
            // null. For example, status "A" with notes "B" shows just "A", and a null status with
            // notes "B" shows "B". When both are empty, the check above hides the text entirely.
            val shown = listOfNotNull(updateStatus, pendingNotes.takeIf { it.isNotBlank() && updateStatus == null })
            Text(
                shown.joinToString("\n"),
                color = navy,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        Spacer(Modifier.height(18.dp))
        // store.encrypted decides which of the two storage messages appears. It is read on each
        // recomposition.
        Text(
            text = if (store.encrypted) "Токен хранится в зашифрованных настройках телефона."
            else "Не удалось включить шифрование. Токен лежит в обычных настройках приложения.",
            color = muted, fontSize = 13.sp
        )

        Spacer(Modifier.height(12.dp))
        // Log sharing is left entirely to AppLog.share, which is given this screen's context.
        OutlinedButton(
            onClick = { AppLog.share(context) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) { Text("Отправить журнал разработчику") }

        Text(
            "Версия $version", color = muted, fontSize = 13.sp,
            modifier = Modifier.padding(top = 24.dp, bottom = 20.dp)
        )
    }
}

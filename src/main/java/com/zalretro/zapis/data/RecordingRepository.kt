/*
 * Keeps recording files in per-day folders under the app's files directory, with a JSON index of
 * their metadata beside them. A caller gets a path from newFile, writes the recording there, then
 * calls register. Every read or change loads or rewrites the whole index. All index access takes
 * one lock shared by every instance, and each change bumps the shared revision counter.
 */
package com.zalretro.zapis.data

import android.content.Context
import com.zalretro.zapis.logic.dayKey
import com.zalretro.zapis.logic.kindLabel
import com.zalretro.zapis.logic.recordingFileName
import java.io.File
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Хранилище записей: файлы в filesDir/records и индекс recordings.json.
 * Мутации сериализованы локом; каждая инкрементирует revision.
 */
class RecordingRepository(context: Context) {

    private val root: File = File(context.applicationContext.filesDir, "records").apply { mkdirs() }
    private val indexFile = File(context.applicationContext.filesDir, "recordings.json")

    /**
     * Sorted newest first by registration time, not by the time passed to newFile.
     */
    fun list(): List<Recording> = synchronized(gate) { read().sortedByDescending { it.createdAtEpochMs } }

    fun get(id: String): Recording? = synchronized(gate) { read().firstOrNull { it.id == id } }

    fun fileOf(recording: Recording): File = File(root, recording.relativePath)

    fun newFile(kind: String, epochMs: Long = System.currentTimeMillis()): File {
        val zone = ZoneId.systemDefault()
        // Day folders follow the system default zone, so one instant can fall into a different
        // folder after a zone change.
        val dir = File(root, dayKey(epochMs, zone))
        dir.mkdirs()
        return File(dir, recordingFileName(kind, epochMs, zone))
    }

    /** Регистрирует уже записанный файл. */
    fun register(kind: String, file: File, durationMs: Long?): Recording {
        // invariantSeparatorsPath stores forward slashes, so a file made by newFile is recorded as
        // dayFolder/fileName on any platform.
        val relative = file.relativeTo(root).invariantSeparatorsPath
        val recording = Recording(
            id = UUID.randomUUID().toString(),
            kind = kind,
            title = kindLabel(kind),
            fileName = file.name,
            relativePath = relative,
            createdAtEpochMs = System.currentTimeMillis(),
            durationMs = durationMs,
        )
        add(recording)
        return recording
    }

    fun update(id: String, block: (Recording) -> Recording): Recording? = synchronized(gate) {
        val all = read().toMutableList()
        val index = all.indexOfFirst { it.id == id }
        // An unknown id returns null without writing the index or bumping revision.
        if (index < 0) return null
        val updated = block(all[index])
        all[index] = updated
        write(all)
        bump()
        updated
    }

    fun delete(id: String) {
        synchronized(gate) {
            val all = read()
            // This return leaves delete itself, so an unknown id changes nothing.
            val target = all.firstOrNull { it.id == id } ?: return
            val file = fileOf(target)
            file.delete()
            // У схемы рядом лежит json проекта.
            if (target.kind == "schema") File(file.parentFile, file.nameWithoutExtension + ".json").delete()
            write(all.filterNot { it.id == id })
            bump()
        }
    }

    private fun add(recording: Recording) = synchronized(gate) {
        // Any entry with the same id is dropped first, so registering an id twice replaces it
        // instead of duplicating it.
        val all = read().filterNot { it.id == recording.id } + recording
        write(all)
        bump()
    }

    private fun read(): List<Recording> {
        if (!indexFile.exists()) return emptyList()
        // Any read or parse failure is treated as an empty index; the unreadable index is first
        // copied aside, named by its time, so the next write does not destroy its entries.
        return try {
            json.decodeFromString(listSerializer, indexFile.readText())
        } catch (e: Exception) {
            val kept = File(indexFile.parentFile, "${indexFile.name}.${indexFile.lastModified()}.bad")
            runCatching { indexFile.copyTo(kept) }
            emptyList()
        }
    }

    private fun write(items: List<Recording>) {
        // Writes a temp file beside the index and renames it over the index. If renaming fails,
        // its text is copied into the index and the temp file is removed.
        val tmp = File(indexFile.parentFile, indexFile.name + ".tmp")
        tmp.writeText(json.encodeToString(listSerializer, items))
        if (!tmp.renameTo(indexFile)) {
            indexFile.writeText(tmp.readText())
            tmp.delete()
        }
    }

    companion object {
        private val gate = Any()
        private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
        private val listSerializer = ListSerializer(Recording.serializer())

        /**
         * Lives in the companion, so all instances share one counter, which only ever increases.
         */
        val revision = MutableStateFlow(0L)

        private fun bump() {
            revision.value = revision.value + 1
        }
    }
}

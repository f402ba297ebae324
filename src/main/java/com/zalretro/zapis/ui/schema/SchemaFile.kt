/*
 * Converts drawing strokes to and from a JSON schema document stored beside a plan PNG. Each
 * DrawOp is flattened into a StoredOp whose points list holds x,y pairs, and decoding rebuilds
 * DrawOps while dropping malformed entries. documentWithLabels moves stored label ops to PlanLabel
 * positions in order, and saveSchemaDocument writes the result to the sidecar file. Unknown JSON
 * keys are ignored on read, and output is pretty-printed.
 */
package com.zalretro.zapis.ui.schema

import com.zalretro.zapis.logic.PlanLabel
import java.io.File
import kotlin.io.nameWithoutExtension
import kotlin.io.writeText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Schema sidecar next to the plan PNG: same directory, same base name, `.json` extension.
fun schemaJsonFile(png: File): File = File(png.parentFile, png.nameWithoutExtension + ".json")

/**
 * Ignoring unknown keys lets documents that carry extra fields still decode.
 */
private val schemaJson = Json { ignoreUnknownKeys = true; prettyPrint = true }

/** Encodes the canvas reference size and the stroke list as a schema document. */
fun encodeSchema(width: Int, height: Int, ops: List<DrawOp>): String =
    schemaJson.encodeToString(SchemaDocument(width, height, ops.map { it.toStored() }))

/**
 * Malformed JSON makes decodeFromString throw rather than return a partial document.
 */
fun decodeSchema(text: String): SchemaDocument = schemaJson.decodeFromString(text)

/**
 * Returns [document] with every **non-blank** stored label op's coordinates replaced by the
 * coordinate of the *i*-th entry of [labels]. Label ops without a matching entry keep their
 * stored position.
 */
fun documentWithLabels(document: SchemaDocument, labels: List<PlanLabel>): SchemaDocument {
    // The index advances only for matching label ops, so the third non-blank label takes labels[2]
    // even if blank labels or other ops sit between them.
    var labelIndex = 0
    val ops = document.ops.map { op ->
        if (op.type == "label" && op.text.isNotBlank() && op.points.size >= 2) {
            val pin = labels.getOrNull(labelIndex++)
                ?: return@map op // leftover/overflow: keep the stored position
            // The whole points list is replaced, so any stored points beyond the first pair are
            // dropped.
            op.copy(points = listOf(pin.x, pin.y))
        } else op
    }
    return document.copy(ops = ops)
}

fun saveSchemaDocument(png: File, document: SchemaDocument) {
    // writeText overwrites any existing sidecar for this PNG.
    schemaJsonFile(png).writeText(schemaJson.encodeToString(document))
}

// ---------------- DrawOp <-> StoredOp ----------------
fun DrawOp.toStored(): StoredOp = when (this) {
    is DrawOp.Free -> StoredOp("free", color, width, erase = erase,
        points = points.flatMap { listOf(it.first, it.second) })
    is DrawOp.Rect -> StoredOp("rect", color, width,
        points = listOf(x1, y1, x2, y2))
    is DrawOp.Oval -> StoredOp("oval", color, width,
        points = listOf(x1, y1, x2, y2))
    is DrawOp.Line -> StoredOp("line", color, width,
        arrow = arrow, points = listOf(x1, y1, x2, y2))
    is DrawOp.Label -> StoredOp("label", color, points = listOf(x, y), text = text)
}

/**
 * Reads the pair starting at index i and returns null when the list is too short; a 3-element list
 * gives null for i = 2.
 */
private fun StoredOp.toDrawOpXy(i: Int): Pair<Float, Float>? {
    val x = points.getOrNull(i) ?: return null
    val y = points.getOrNull(i + 1) ?: return null
    return x to y
}

/** Unknown op types, ops with too few stored points and blank labels map to null. */
fun StoredOp.toDrawOp(): DrawOp? = when (type) {
    "free" -> {
        // An odd trailing coordinate is discarded, so [1, 2, 3] yields the single point (1, 2).
        val pts = points.chunked(2).mapNotNull { if (it.size < 2) null else it[0] to it[1] }
        if (pts.isEmpty()) null else DrawOp.Free(pts, color, width, erase = erase)
    }
    "rect" -> {
        // Rect, oval and line each need four stored numbers; with fewer, the op maps to null.
        val a = toDrawOpXy(0) ?: return null
        val b = toDrawOpXy(2) ?: return null
        DrawOp.Rect(a.first, a.second, b.first, b.second, color, width)
    }
    "oval" -> {
        val a = toDrawOpXy(0) ?: return null
        val b = toDrawOpXy(2) ?: return null
        DrawOp.Oval(a.first, a.second, b.first, b.second, color, width)
    }
    "line" -> {
        val a = toDrawOpXy(0) ?: return null
        val b = toDrawOpXy(2) ?: return null
        DrawOp.Line(a.first, a.second, b.first, b.second, color, width, arrow)
    }
    "label" -> {
        val at = toDrawOpXy(0) ?: return null
        // Labels that are blank or have fewer than two points are skipped both here and in
        // documentWithLabels. This keeps decoded labels in the same order as the entries that
        // function counts.
        if (text.isBlank()) null else DrawOp.Label(at.first, at.second, text, color)
    }
    else -> null
}

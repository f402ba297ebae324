package com.zalretro.zapis.ui.schema

import kotlinx.serialization.Serializable

/**
 * A stored schema: its width and height, and the list of ops that make it up.
 */
@Serializable
data class SchemaDocument(val width: Int, val height: Int, val ops: List<StoredOp> = emptyList())

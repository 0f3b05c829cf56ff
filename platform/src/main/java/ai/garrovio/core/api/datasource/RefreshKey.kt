package ai.garrovio.core.api.datasource

import kotlinx.serialization.Serializable
import java.util.UUID

/** Tells versions of a file's content apart: a new key is made whenever the file is uploaded or refreshed. */
@Serializable
@JvmInline
value class RefreshKey(val key: String = UUID.randomUUID().toString())

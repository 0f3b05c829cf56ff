package ai.garrovio.types.cache

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long the caches of the application keep their entries. */
val DESIGN_TABLE_DATA_EXPIRE_AFTER_ACCESS: Duration = 10.minutes
val LOCAL_DESTINATION_DATA_EXPIRE_AFTER_WRITE: Duration = 10.minutes
val META_FETCHER_EXPIRE_AFTER_WRITE: Duration = 5.minutes
val SAMPLING_DATA_PREVIEW_EXPIRE_AFTER_WRITE: Duration = 10.minutes
val TABLE_COLUMNS_EXPIRE_AFTER_ACCESS: Duration = 10.minutes

/*
 * Keeps a single UsageEntity as JSON in the file ".usage" under dbPath by reusing the shared
 * file-backed store logic.
 */
package ai.garrovio.backend.dataflow.store

import ai.garrovio.sentinel.store.RestrictionStore
import ai.garrovio.sentinel.store.UsageEntity
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/**
 * All saving, loading and removal come from StoreFS; this class only fixes the entity type and
 * file name.
 */
class RestrictionStoreFS(
    turnedOn: Boolean,
    serializer: Json,
    dbPath: Path
) :
    StoreFS<UsageEntity>(
        turnedOn = turnedOn,
        serializer = serializer,
        entitySerializer = UsageEntity.serializer(),
        name = "usage",
        dbPath = dbPath),
    RestrictionStore

/*
 * Narrows the generic garbage collector to drive item ids.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.types.identifiers.DriveItemId

interface DriveItemsGarbageCollector : GarbageCollector<DriveItemId>

/*
 * Marks a garbage collector that works on user tables keyed by UserTableId.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.repositories.gc.GarbageCollector

interface UserTablesGarbageCollector : GarbageCollector<UserTableId>

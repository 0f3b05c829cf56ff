/*
 * Fixes the generic garbage collector's type parameter to user table ids.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.backend.repositories.user.tables.UserTableId

interface JobRunTablesGarbageCollector : GarbageCollector<UserTableId>

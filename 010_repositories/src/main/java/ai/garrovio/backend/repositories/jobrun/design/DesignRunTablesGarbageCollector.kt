/*
 * Binds the generic garbage collector to user table ids, adding no members.
 */
package ai.garrovio.backend.repositories.jobrun.design

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.backend.repositories.user.tables.UserTableId

interface DesignRunTablesGarbageCollector: GarbageCollector<UserTableId>

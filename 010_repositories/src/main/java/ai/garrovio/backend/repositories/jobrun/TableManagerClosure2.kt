/*
 * Builds, only when invoked, a message naming the user table's id and the elapsed duration for
 * creating its physical table.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.repositories.user.tables.UserTableInfo
import kotlin.time.Duration

class TableManagerClosure2(
    private val duration: Duration,
    private val userTable: UserTableInfo
) : Function0<Any> {
    override fun invoke(): Any {
        return "Create physical table for ${this.userTable.id}: time ${this.duration}"
    }
}

/*
 * Exposed table base keyed by a string id stored as a very long varchar column, whose name
 * defaults to id but can be overridden.
 */
package ai.garrovio.backend.repositories.sql.entities

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.core.dao.id.IdTable

open class StringIdTable(
	name: String,
	columnName: String = "id",
) : IdTable<String>(name) {
	/**
	 * entityId wraps the varchar so rows are referenced through EntityID<String>, and primaryKey
	 * below makes it the key.
	 */
	override val id: Column<EntityID<String>> = varchar(
		name = columnName,
		length = 1048575,
	).entityId()

	override val primaryKey = PrimaryKey(id)
}

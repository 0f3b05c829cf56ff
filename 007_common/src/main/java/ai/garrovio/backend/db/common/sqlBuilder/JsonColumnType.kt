/*
 * Describes a JSON column for the SQL builder: the dialect's data type provider names the column
 * type and converts values bound as parameters, and values read back become strings.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.Clob
import java.sql.PreparedStatement

class JsonColumnType(nullable: Boolean = false) :
	ColumnType(ObjectType.empty, nullable) {

	override fun setNullable(newNullable: Boolean) =
		JsonColumnType(newNullable)

	override fun sqlType(db: Database): String =
		db.dialect.dataTypeProvider.jsonType()

	override fun notNullValueToDB(value: Any, db: Database) =
		value.toString()

	/**
	 * Clob and byte results become text, with the bytes decoded as UTF-8; any other driver value
	 * is returned unchanged.
	 */
	override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Any {
		return when (value) {
			is Clob -> value.characterStream.readText()

			is ByteArray -> value.toString(Charsets.UTF_8)

			else -> value
		}
	}

	override fun setParameter(db: Database, stmt: PreparedStatement, index: Int, value: Any?) =
		stmt.setObject(index, db.dialect.dataTypeProvider.jsonToDb(value))
}

/*
 * Base column type for string values: it quotes SQL literals after dialect-specific escaping,
 * turns JDBC results into strings, and treats two types as equal by collation and nullability.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.Clob
import kotlin.io.readText

abstract class StringColumnType(
    val collate: String? = null,
    override val nullable: Boolean = false
) : ColumnType(PrimitiveType.String, nullable) {

    /**
     * A one-entry escape map takes a direct replace; a larger one applies its replacements in map
     * order, each on the previous result, and is skipped when no listed character occurs in the
     * value.
     */
    fun escape(value: String, db: Database): String =
        with(db.dialect.dataTypeProvider) {

            val charsToEscape = charsToEscapeInString

            if (charsToEscape.size == 1) {
                val (toReplace, replaceBy) = singleCharToEscape
                value.replace(toReplace, replaceBy)
            } else {
                if (charsToEscape.keys.any { it in value }) {
                    charsToEscape.entries.fold(value) { rez, (toReplace, replaceBy) ->
                        rez.replace(toReplace.toString(), replaceBy)
                    }
                } else value
            }
        }

    /**
     * Clob content is read fully into memory and byte arrays decode with the platform default
     * charset; any other type is returned unchanged.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Any = when (value) {
        is String -> value
        is java.sql.Clob -> value.characterStream.readText()
        is ByteArray -> String(value)
        else -> value
    }

    override fun nonNullValueToString(value: Any, db: Database): String {

        return "'${escape(value.toString(), db)}'"
    }

    /**
     * Instances of different subclasses are also equal when collation and nullability match.
     */
    override fun equals(other: Any?): Boolean {
        return other is StringColumnType && other.collate == collate && other.nullable == nullable
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (collate?.hashCode() ?: 0)
        return result
    }
}

package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import java.sql.ResultSet

/** One row of a query result: the value of each of [fields], in order, as the application keeps it. */
class ResultRow(val fields: List<Expression>, private val data: List<Any?>) {
    operator fun get(index: Int): Any? = data[index]

    /** The value of [field], which must be one of [fields]. */
    operator fun get(field: Expression): Any? = data[fields.indexOfFirst { it.equalTo(field) }.also {
        require(it >= 0) { "$field is not in the result" }
    }]

    fun values(): List<Any?> = data

    override fun toString(): String = fields.zip(data).joinToString(prefix = "ResultRow(", postfix = ")") { (f, v) -> "$f=$v" }

    companion object {
        /** Reads the current row of [rs]: each field through its column type when it has one. */
        fun create(db: Database, rs: ResultSet, fields: List<Expression>): ResultRow = ResultRow(
            fields,
            fields.mapIndexed { index, field ->
                val columnType = (field as? ExpressionWithColumnType)?.columnType
                if (columnType == null) {
                    rs.getObject(index + 1)
                } else {
                    columnType.readObject(db, rs, index + 1)?.let { columnType.valueFromDB(db, it) }
                }
            },
        )
    }
}

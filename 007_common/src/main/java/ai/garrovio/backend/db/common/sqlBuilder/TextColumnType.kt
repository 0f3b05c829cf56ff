/*
 * Text column type whose SQL type comes from the dialect, optionally with a collation, and which
 * can convert values as they are read.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

import java.sql.ResultSet

open class TextColumnType(collate: String? = null, val eagerLoading: Boolean = false, override val nullable: Boolean = false) : StringColumnType(collate, nullable) {
    override fun sqlType(db: Database): String = buildString {
        append(db.dialect.dataTypeProvider.textType())
        // The collation is escaped for the target database before it is appended, and a null
        // collate appends nothing.
        collate?.let{ append(" COLLATE ${escape(it, db)}") }
    }

    /**
     * A null read stays null; without eagerLoading, the value from the parent read is returned
     * without conversion.
     */
    override fun readObject(db: Database, rs: ResultSet, index: Int): Any? =
        super.readObject(db, rs, index)?.let { if (eagerLoading) valueFromDB(db, it) else it }

    /**
     * Keeps collate and eagerLoading and changes only nullability.
     */
    override fun setNullable(newNullable: Boolean): ColumnType = TextColumnType(collate, eagerLoading, newNullable)

    override fun equals(other: Any?): Boolean = other is TextColumnType && other.eagerLoading == eagerLoading && other.collate == collate && other.nullable == nullable

    /**
     * Collate is not hashed, so types that differ only in collation share a hash code but still
     * compare unequal.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + eagerLoading.hashCode()
        result = 31 * result + nullable.hashCode()
        return result
    }
}

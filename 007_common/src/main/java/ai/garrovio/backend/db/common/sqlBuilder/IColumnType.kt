/*
 * Describes a SQL column type and gives the concrete types for integers, floats, booleans, bounded
 * text, JSON arrays and the types of outside databases, along with the mapping from
 * expression-language types to them. Values go to JDBC through valueToDB, which skips null and
 * calls notNullValueToDB. Values go into SQL text through valueToString, which writes NULL or
 * calls nonNullValueToString; by default that converts with notNullValueToDB and then calls
 * toString. Reading goes the other way: readObject fetches the driver's object and valueFromDB
 * converts a non-null one. Each concrete type rebuilds itself with another nullability through
 * setNullable and keeps its other settings.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.DEFAULT_COLUMN_SIZE
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * The SQL type of a column or an expression: how the database names it, and how values cross JDBC
 * ([valueFromDB], [valueToDB], [setParameter]) or are written into SQL text ([valueToString]).
 * [type] is the type of the expression language that the column holds.
 */
interface IColumnType {
    val type: FieldType
    val nullable: Boolean

    /**
     * Gives a copy of this type that allows NULL, while the nullable property tells which setting
     * this instance has.
     */
    fun nullable(): IColumnType
    fun nonNullable(): IColumnType

    fun sqlType(db: Database): String

    /** The value read from JDBC, as the application keeps it. */
    fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings? = null): Any

    /**
     * The default hands the value on unchanged, and a type that needs another JDBC form overrides
     * it.
     */
    fun notNullValueToDB(value: Any, db: Database): Any = value

    /**
     * NULL never reaches notNullValueToDB.
     */
    fun valueToDB(value: Any?, db: Database): Any? = value?.let { notNullValueToDB(it, db) }

    /**
     * Adds no quotes or escaping of its own, so a Long 42 gives 42.
     */
    fun nonNullValueToString(value: Any, db: Database): String = notNullValueToDB(value, db).toString()

    /** The value written as SQL text. */
    fun valueToString(value: Any?, db: Database): String = if (value == null) "NULL" else nonNullValueToString(value, db)

    /**
     * index is the JDBC column index, counted from 1. The result may be null, while valueFromDB
     * takes only non-null values.
     */
    fun readObject(db: Database, rs: ResultSet, index: Int): Any? = rs.getObject(index)

    /**
     * Binds the value as given, without calling valueToDB first.
     */
    fun setParameter(db: Database, stmt: PreparedStatement, index: Int, value: Any?) = stmt.setObject(index, value)
}

/**
 * The integer, short and long types all hold PrimitiveType.Integer and differ only in the SQL type
 * name and in the JVM type that valueFromDB returns.
 */
class IntegerColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Integer, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.integerType()

    /**
     * A wider number is narrowed with toInt, so a Long 3000000000 becomes -1294967296. Text must
     * parse as an integer, so "1.5" throws, and any other kind of value fails through error.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toInt()
        else -> error("Unexpected value of type Int: $value of ${value::class.qualifiedName}")
    }

    override fun setNullable(newNullable: Boolean): ColumnType = IntegerColumnType(newNullable)
}

class ShortColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Integer, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.shortType()

    /**
     * toShort keeps the low 16 bits, so an Int 40000 becomes -25536.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Short = when (value) {
        is Short -> value
        is Number -> value.toShort()
        is String -> value.toShort()
        else -> error("Unexpected value of type Short: $value of ${value::class.qualifiedName}")
    }

    override fun setNullable(newNullable: Boolean): ColumnType = ShortColumnType(newNullable)
}

class LongColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Integer, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.longType()

    /**
     * toLong drops the fraction, so a BigDecimal 2.9 becomes 2.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Long = when (value) {
        is Long -> value
        is Number -> value.toLong()
        is String -> value.toLong()
        else -> error("Unexpected value of type Long: $value of ${value::class.qualifiedName}")
    }

    override fun setNullable(newNullable: Boolean): ColumnType = LongColumnType(newNullable)
}

class FloatColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Float, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.floatType()

    /**
     * Every value comes back widened to Double, so a String "1e3" gives 1000.0.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Double = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDouble()
        else -> error("Unexpected value of type Float: $value of ${value::class.qualifiedName}")
    }

    override fun setNullable(newNullable: Boolean): ColumnType = FloatColumnType(newNullable)
}

class BooleanColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Boolean, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.booleanType()

    /**
     * A number is true when its toLong is not zero, so 0.5 gives false. Text is true only for
     * "true" in any case, so "1" gives false.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toLong() != 0L
        is String -> value.toBoolean()
        else -> error("Unexpected value of type Boolean: $value of ${value::class.qualifiedName}")
    }

    /**
     * Only the value true writes TRUE, and every other non-null value, including the text "true",
     * writes FALSE.
     */
    override fun nonNullValueToString(value: Any, db: Database): String = if (value == true) "TRUE" else "FALSE"

    override fun setNullable(newNullable: Boolean): ColumnType = BooleanColumnType(newNullable)
}

/** Text of at most [colLength] characters. */
class VarCharColumnType(
    val colLength: Int = DEFAULT_COLUMN_SIZE,
    collate: String? = null,
    override val nullable: Boolean = false,
) : StringColumnType(collate, nullable) {
    override fun sqlType(db: Database): String = buildString {
        // With colLength 100 and no collation, the type is VARCHAR(100).
        append("VARCHAR($colLength)")
        // The collation name goes through escape before it is appended.
        collate?.let { append(" COLLATE ${escape(it, db)}") }
    }

    override fun setNullable(newNullable: Boolean): ColumnType = VarCharColumnType(colLength, collate, newNullable)

    /**
     * The two lengths must match, as well as whatever the StringColumnType equality checks.
     */
    override fun equals(other: Any?): Boolean = super.equals(other) && other is VarCharColumnType && other.colLength == colLength

    override fun hashCode(): Int = 31 * super.hashCode() + colLength

    companion object {
        /**
         * One shared nullable instance of the default length.
         */
        val nullable: VarCharColumnType = VarCharColumnType(nullable = true)
    }
}

/** A JSON array, stored as the dialect stores arrays. */
class JsonArrayColumnType(override val type: FieldType = ArrayType.nullArray, override val nullable: Boolean = false) :
    ColumnType(type, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.arrayType()

    /**
     * Values come back as JSON text, not parsed: a Clob is read in full, bytes are decoded as
     * UTF-8, and anything else goes through toString.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Any = when (value) {
        is java.sql.Clob -> value.characterStream.readText()
        is ByteArray -> value.toString(Charsets.UTF_8)
        else -> value.toString()
    }

    override fun notNullValueToDB(value: Any, db: Database): Any = value.toString()

    /**
     * The raw value, including null, goes to the dialect's arrayToDb without passing through
     * notNullValueToDB.
     */
    override fun setParameter(db: Database, stmt: PreparedStatement, index: Int, value: Any?) =
        stmt.setObject(index, db.dialect.dataTypeProvider.arrayToDb(value))

    override fun setNullable(newNullable: Boolean): ColumnType = JsonArrayColumnType(type, newNullable)

    /**
     * Equality looks only at nullability and the array type, not at super.equals.
     */
    override fun equals(other: Any?): Boolean = other is JsonArrayColumnType && other.nullable == nullable && other.type == type

    override fun hashCode(): Int = 31 * super.hashCode() + type.hashCode()
}

/**
 * A column of an outside database whose type ([databaseTypeName]) the application does not know;
 * its values are read as [type].
 */
class ExternalDatabaseCustomColumnType(
    val databaseTypeName: String,
    override val type: FieldType = PrimitiveType.String,
    override val nullable: Boolean = true,
) : ColumnType(type, nullable) {
    /**
     * The stored type name is written into DDL unchanged.
     */
    override fun sqlType(db: Database): String = databaseTypeName

    /**
     * The driver's object is returned as it is, with no conversion toward type.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Any = value

    override fun setNullable(newNullable: Boolean): ColumnType = ExternalDatabaseCustomColumnType(databaseTypeName, type, newNullable)

    /**
     * Type names are compared ignoring case, so jsonb and JSONB are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ExternalDatabaseCustomColumnType && other.databaseTypeName.equals(databaseTypeName, ignoreCase = true) &&
            other.type == type && other.nullable == nullable

    /**
     * The name is lower-cased before hashing so that names equal up to case hash alike, as equals
     * requires.
     */
    override fun hashCode(): Int = 31 * super.hashCode() + databaseTypeName.lowercase().hashCode()
}

/** Unbounded text. */
val textColumnType: TextColumnType = TextColumnType(nullable = true)

/** A boolean that may be NULL. */
val booleanColumnType: BooleanColumnType = BooleanColumnType(true)

/**
 * The column type that holds values of [type]; null for the types that have no column
 * ([ai.garrovio.types.graph.expression.NoType], enumerations).
 */
fun exprTypeToColumnType(type: ExpressionType, nullable: Boolean): IColumnType? = when (type) {
    PrimitiveType.Boolean -> BooleanColumnType(nullable)
    // Integers map to the 64-bit LongColumnType, not to IntegerColumnType.
    PrimitiveType.Integer -> LongColumnType(nullable)
    PrimitiveType.Float -> FloatColumnType(nullable)
    PrimitiveType.String -> TextColumnType(nullable = nullable)
    PrimitiveType.Date -> DateColumnType(nullable)
    PrimitiveType.Time -> TimeColumnType(nullable)
    PrimitiveType.DateTime -> DateTimeColumnType(nullable)
    is SemanticType -> exprTypeToColumnType(type.underlyingPrimitive, nullable)
    is ArrayType -> JsonArrayColumnType(type, nullable)
    is ObjectType -> JsonColumnType(nullable)
    else -> null
}

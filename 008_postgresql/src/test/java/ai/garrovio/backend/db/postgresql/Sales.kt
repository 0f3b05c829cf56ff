/*
 * Sets up one sales table on the local PostgreSQL server and lets tests evaluate
 * expression-language text on it. The language fields map one to one onto columns. The first read
 * of db drops and recreates the table and inserts five rows; because both the object and its lazy
 * value live for the whole test JVM, this happens only once. compile resolves text against the
 * fields and lowers it to SQL through the dialect's compiler, and select runs the given
 * expressions over the table in a new transaction.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.AggregationConfig
import ai.garrovio.backend.db.common.ResolveItem
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.LongColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.select
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/** A table of sales on the local server, filled once per run, and the expressions of the language evaluated on it. */
internal object Sales {
    private val customer = ObjectType(listOf(CompiledField("name", PrimitiveType.String), CompiledField("age", PrimitiveType.Integer)))
    private val fields = listOf(
        CompiledField("Id", PrimitiveType.Integer),
        CompiledField("Region", PrimitiveType.String),
        CompiledField("Amount", PrimitiveType.Float),
        CompiledField("Sold", PrimitiveType.Date),
        CompiledField("Info", ObjectType(listOf(CompiledField("customer", customer)))),
        CompiledField("Tags", ArrayType.stringArray),
    )

    val table = Table(DBUnitPath("dialect_test_sales", type = TableType.TABLE))
    /**
     * Each column is named by the lower-cased field name and takes the field name as its second
     * argument. associate keeps the order of fields.
     */
    private val columns = fields.associate { field ->
        field.name to table.registerColumn(field.name.lowercase(), field.name, columnType(field.type))
    }
    val id = columns.getValue("Id")
    val region = columns.getValue("Region")
    val amount = columns.getValue("Amount")

    /**
     * Values follow the order of fields, which is also the order the columns were registered in.
     * Sale 4 has no Info and no Tags.
     */
    private val rows = listOf(
        listOf(1L, "north", 10.5, LocalDate.of(2024, 1, 15), """{"customer": {"name": "Ann", "age": 31}}""", """["red", "green"]"""),
        listOf(2L, "south", 20.0, LocalDate.of(2024, 2, 29), """{"customer": {"name": "Bob", "age": 45}}""", """["blue"]"""),
        listOf(3L, "north", 4.5, LocalDate.of(2024, 3, 1), """{"customer": {"name": "Cid", "age": 28}}""", "[]"),
        listOf(4L, "east", 7.0, LocalDate.of(2024, 12, 31), null, null),
        listOf(5L, "south", 1.0, LocalDate.of(2023, 6, 10), """{"customer": {"name": "Dee", "age": 52}}""", """["red"]"""),
    )

    /**
     * Integer fields become LongColumnType(); other types go through exprTypeToColumnType, and a
     * type it does not map stops setup with an exception.
     */
    private fun columnType(type: FieldType) =
        if (type == PrimitiveType.Integer) LongColumnType() else requireNotNull(exprTypeToColumnType(type, true))

    val db: Database by lazy {
        LocalPostgres.userTables.db.also { db ->
            runBlocking {
                // Dropping first, in its own transaction, means each run starts from these five
                // rows whatever an earlier run left behind.
                transaction(db, "DropSales") { SchemaUtils.drop(listOf(table), this) }
                transaction(db, "CreateSales") {
                    SchemaUtils.createMissingTablesAndColumns(this, table)
                    // table.columns is zipped with each row, so the value order has to match
                    // registration order.
                    table.batchInsert(this, rows) { row -> table.columns.zip(row).forEach { (column, value) -> this[column] = value } }
                }
            }
        }
    }

    private val context = ResolveContext(fields, FunctionTable())
    /**
     * Each field name resolves to its column.
     */
    private val resolveTable = ResolveTable(columns.mapValues { (name, column) -> ResolveItem(name, column) })
    private val flowSettings = FlowSettingsManager().flowSettings()

    /** [text] of the expression language, compiled by the dialect's compiler (aggregations select directly). */
    fun compile(text: String, optimize: Boolean = true): Expression {
        val resolved = context.compileExpression(text)
        // A resolve error stops the test here with the text and its errors, instead of a null
        // expression reaching the compiler.
        check(resolved.errors.isEmpty()) { "$text: ${resolved.errors}" }
        // The aggregation config passes enforceAggregation = true, and optimize = false becomes
        // dontOptimize so constants reach the server uncomputed.
        return LocalPostgres.compiler.toSqlExpression(
            resolveTable, table, resolved.expression!!, flowSettings,
            aggregationConfig = AggregationConfig(null, emptyList(), enforceAggregation = true),
            dontOptimize = !optimize,
        ).expression
    }

    /** The rows of [expressions] over the sales, with [where] when given. */
    fun select(expressions: List<Expression>, where: Op? = null): List<ResultRow> = runBlocking {
        transaction(db, "SelectSales") {
            // A null where selects all five sales, which the aggregation tests rely on.
            table.slice(expressions).select(where).asList(this)
        }
    }

    /** The value of [text] on the sale [saleId]. */
    fun valueOf(text: String, saleId: Long = 1, optimize: Boolean = true): Any? =
        select(listOf(compile(text, optimize)), EqOp(id, longLiteral(saleId))).single()[0]
}

/*
 * Builds a Database that writes SQL for the builder's tests without any server. The test dialect
 * pairs a function provider, which keeps the builder's standard SQL, with a data type provider
 * that has no formats. The connection behind it is a pair of reflective proxies that answer only
 * the metadata the builder reads, so any other JDBC call fails with the method's name.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.appdatasource.AppDBDataSource
import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.dialects.SQLServerNamespace
import ai.garrovio.backend.db.common.sqlBuilder.dialects.VendorDialect
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.serialization.jsonpath.JsonPath
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DatabaseMetaData

/** A standard-SQL dialect: the defaults of the builder; what only real dialects write is not used by the tests. */
private object TestFunctionProvider : FunctionProvider(SQLServerNamespace) {
    /**
     * Returns Nothing, so each dialect-specific override below type-checks while throwing if a
     * test ever reaches it.
     */
    private fun notInTests(): Nothing = throw UnsupportedOperationException("not used by the tests")

    override fun printJsonpath(path: JsonPath?) = notInTests()
    override fun jsonExtract(input: Expression, jsonPath: Expression, targetType: ExpressionType?) = notInTests()
    override fun jsonExtractStructure(input: Expression, jsonPath: Expression, typetargetType: ExpressionType?, constructsArray: Boolean) = notInTests()
    override fun jsonArrayLength(array: Expression) = notInTests()
    override fun parseArray(input: Expression) = notInTests()
    override fun parseObject(input: Expression) = notInTests()
    override fun arrayToString(jsonb: Expression, delimiter: Expression) = notInTests()
    override fun toString(input: ExpressionWithType) = notInTests()
    override fun containsCaseSensitive(str: Expression, searchString: Expression) = notInTests()
    override fun removeSymbols(input: Expression, toRemove: Expression) = notInTests()
    override fun regexpMatches(input: Expression, pattern: Expression, flags: Expression?) = notInTests()
    override fun regexpLike(input: Expression, pattern: Expression, isCaseSensitive: Expression) = notInTests()
    override fun regexpEscape(input: Expression) = notInTests()
    override fun regexpSplit(input: Expression, delimiter: Expression, flags: Expression, maxNumberOfChunks: Expression, systemSchema: String) = notInTests()
    override fun regexpCheckOrNull(input: Expression, pattern: String) = notInTests()
    override fun dateAdd(field: Expression, addValue: Expression, date: Expression) = notInTests()
    override fun dateTimeDiff(field: Expression, dateTime1: Expression, dateTime2: Expression) = notInTests()
    override fun parseGarrovioDate(str: Expression, format: Expression, location: Expression, systemSchema: String) = notInTests()
    override fun parseGarrovioDateTime(str: Expression, format: Expression, location: Expression, systemSchema: String) = notInTests()
    override fun selectExpression(column: Column, table: Table, cond: Expression) = notInTests()
    override fun expandArraysQuery(arraysToExpand: List<Pair<Int, FieldType>>, sourceTable: Table?, selectColumns: List<Expression>, insertColumns: List<Column>) = notInTests()
    override fun unnestArrayLiteralQuery(arrayToUnnest: Expression, elementType: FieldType, additionalSelectedColumns: List<Expression>, insertColumns: List<Column>) = notInTests()
    override fun merge(db: Database, sourceTable: Table, target: Table, targetFields: List<String>, query: Query, sourceKey: Expression, targetKey: Expression, where: Expression?) = notInTests()
    override fun update(db: Database, targets: Join, columnsAndValues: List<Pair<Column, Any?>>, limit: Int?, where: Op?) = notInTests()
    override fun replace(db: Database, table: Table, data: List<ExpressionSqlArgument>) = notInTests()
    override fun valueToString(col: Column, str: String) = notInTests()
    override fun importValues(destinationTable: Table, values: List<ResultRow>, t: Transaction) = notInTests()
}

private object TestDataTypeProvider : DataTypeProvider() {
    override val formatMap: Map<String, String> = emptyMap()
}

private object TestDialect : VendorDialect("test", TestDataTypeProvider, TestFunctionProvider) {
    override val namespace = SQLServerNamespace
}

/** A JDBC connection that only answers the metadata the builder reads to write SQL: quotes are `"`. */
private fun metadataOnlyConnection(): Connection {
    // This is the loader the proxy classes are defined in; it has to see the java.sql interfaces.
    val loader = Database::class.java.classLoader
    // lateinit breaks a cycle: the metadata proxy hands back the connection, which is only built
    // after it. The handler reads the variable at call time, by which point it is set.
    lateinit var connection: Connection
    // Every method other than the two listed throws, including equals, hashCode and toString,
    // which Proxy also routes to the handler. A builder change that reads more metadata therefore
    // fails with the method's name.
    val metaData = Proxy.newProxyInstance(loader, arrayOf(DatabaseMetaData::class.java)) { _, method, _ ->
        when (method.name) {
            "getIdentifierQuoteString" -> "\""
            "getConnection" -> connection
            else -> throw UnsupportedOperationException(method.name)
        }
    } as DatabaseMetaData
    // isClosed answers false so the connection counts as open, and getMetaData returns the single
    // metadata proxy built above on every call.
    connection = Proxy.newProxyInstance(loader, arrayOf(Connection::class.java)) { _, method, _ ->
        when (method.name) {
            "getMetaData" -> metaData
            "isClosed" -> false
            else -> throw UnsupportedOperationException(method.name)
        }
    } as Connection
    return connection
}

/** A database of the test dialect that writes SQL without reaching a server. */
internal fun testDatabase(): Database = Database(TestDialect, false, {}, object : AppDBDataSource {
    // The proxy is built once for this data source, and connection returns that same proxy on
    // every get.
    private val meta = metadataOnlyConnection()
    override val isClosed = false
    override val poolName = "test"
    override val connection: Connection get() = meta
    override val isRunning = true
    // Evicting and closing do nothing, since there is no pool or server behind the proxy.
    override fun evictConnection(connection: Connection) = Unit
    override fun close() = Unit
})

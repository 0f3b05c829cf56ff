/*
 * Turns a node's dictionary into a query construction made of matched source columns, typed value
 * rows and the output type. build controls the flow. columnsAndFields pairs each dictionary column
 * with a source column and a provided field. toValuesConverted then turns each distinct mapping
 * entry into a row of SQL expressions, parsing every cell against its field's type and wrapping
 * some types in a conversion call. An optional status field, given through withStatusField before
 * build, adds a status cell between the inputs and the output.
 */
package ai.garrovio.backend.dataflow.processing.design.executors.querybuilder

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.withType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.NodeDictionaryWithQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.expressions.declared.DeclaredPrimitiveValueExpression
import ai.garrovio.expressions.primitive.PrimitiveValueExpression
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KotlinLogging

data class NodeDictionaryViewQueryBuilder(
    private val nodeDictionary: NodeDictionary,
    private val node: DeclaredExternalCallsNode,
    private val expressionCompiler: ExpressionCompiler,
    private val flowSettings: FlowSettings,
    private val sourceColumns: List<Column>
) {

    /**
     * This stays null unless withStatusField receives a non-null field, and a later call with null
     * keeps the earlier value.
     */
    private var statusField: CompiledField? = null
    
    fun withStatusField(statusField: CompiledField?): NodeDictionaryViewQueryBuilder {
        if (statusField != null) {
            this.statusField = statusField
        }
        return this
    }

    fun build(): NodeDictionaryWithQuery? {
        // Columns and fields come back in dictionary column order, and columns lacking either a
        // source column or a provided field are left out.
        val (columns, fields) = columnsAndFields(nodeDictionary, sourceColumns, node.providedFields)
        val field = node.outputField
        // Fields are ordered as inputs, then the status field if set, then the output field, and
        // toValuesConverted depends on this order when it drops the last one or two fields and
        // pairs row cells with fields by position.
        val values = toValuesConverted(
            nodeDictionary,
            buildList { addAll(fields) ;  statusField?.let { add(it) } ; add(field) },
            field.type,
            expressionCompiler,
            flowSettings,
            statusField != null
        )
        // When no mapping entry survives filtering, no query construction is built.
        return if (values.isEmpty()) null else {
            NodeDictionaryWithQuery(columns, statusField?.name, values, expressionCompiler.functionProvider, field.type, nodeDictionary.nodeId.id)
        }
    }

    private fun toValuesConverted(
        dictionary: NodeDictionary,
        dictionaryFields: List<CompiledField>,
        outputType: FieldType,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        withStatus: Boolean = false
    ): List<List<Expression>> {
        val converterFunctions = dictionaryFields.map {
            // Object types and the listed basic types get no conversion function, so their
            // literals go through unchanged.
            if (typesWithoutConversionFunction.contains(it.type) || it.type is ObjectType) null
            else expressionCompiler.functionImpls.lookupConversionImpl(it.type)
        }
        val formatsWithType = dictionaryFields.map {
            stringLiteral(
                when (it.type) {
                    // Each format literal is passed as the second argument to the matching
                    // conversion function, and types with no format get an empty string.
                    PrimitiveType.Date -> "yyyy*MM*dd"
                    PrimitiveType.DateTime -> "yyyy*MM*dd HH:mm:ss"
                    PrimitiveType.Time -> "HH:mm:ss"
                    else -> ""
                },
            ) withType PrimitiveType.String
        }
        // Entries whose input values are equal collapse into the first such entry.
        val distinctValues = dictionary.mapping.distinctBy { it.inputValues.asList() }
        // Entries with neither an output value nor a status are dropped unless the output is a string
        val excludeBlanks = distinctValues.filter { it.outputValue.isNotEmpty() || outputType == PrimitiveType.String || it.status.isNotEmpty() }
        // Only the input fields remain here, since the output field and, when present, the status
        // field are removed.
        val inputFields = dictionaryFields.dropLast(if (withStatus) 2 else 1)
        // The indices follow the dictionary's column order, which is also the order of
        // inputValues. For example, columns [a, b, c] with fields only for a and c give [0, 2], so
        // each row's cells line up with inputFields.
        val keptInputIndices = dictionary.columns.withIndex()
            .filter { (_, column) -> inputFields.any { f -> f.name == column } }
            .map { it.index }
        val mappings = excludeBlanks.map {
            buildList {
                keptInputIndices.forEach { i -> add(it.inputValues[i]) }
                if (withStatus) add(it.status)
                add(it.outputValue)
            }.zip(dictionaryFields).map { (value, field) ->
                DeclaredPrimitiveValueExpression.parsePrimitiveValueOrNull(PrimitiveValueExpression(value), field.type).let {
                    // A cell whose parsed value is null becomes SQL Null, and any other cell
                    // becomes a string literal of its prepared raw string.
                    if (it.value == null) Null else stringLiteral(it.getPreparedRawString())
                }
            }
        }
        // Cells, formats and converters are matched by position, and zip stops at the shortest of
        // the lists.
        val valuesConverted = mappings.map { row ->
            row.zip(formatsWithType).zip(converterFunctions).map { (vf, conv) ->
                val (v, f) = vf
                if (conv != null) {
                    // The converter receives the cell retyped as a string together with the format
                    // literal.
                    conv.build(
                        listOf(v withType PrimitiveType.String, f),
                        flowSettings
                    )
                } else v
            }
        }
        return valuesConverted
    }

    private fun columnsAndFields(
        nodeDictionary: NodeDictionary,
        sourceColumns: List<Column>,
        providedFields: List<CompiledField>
    ): Pair<List<Column>, List<CompiledField>> {
        // unzip splits the matched pairs into two lists of equal length that keep the same order.
        return nodeDictionary.columns.mapNotNull { column ->
            val mappedColumn = sourceColumns.find { it.logicalName == column }
            val field = providedFields.find { it.name == column }
            if (mappedColumn != null && field != null) {
                mappedColumn to field
            } else {
                // A column that cannot be matched is logged and skipped instead of failing the
                // build.
                logger.error { "Column $column mentioned in the dictionary not found in the input table." }
                null
            }
        }.unzip()
    }

    private companion object {
        private val typesWithoutConversionFunction = setOf(
            PrimitiveType.Float,
            PrimitiveType.Integer,
            PrimitiveType.String,
            PrimitiveType.Boolean,
            PrimitiveType.default
        )

        private val logger = KotlinLogging.logger {}
    }

}

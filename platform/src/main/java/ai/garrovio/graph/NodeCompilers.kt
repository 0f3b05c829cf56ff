package ai.garrovio.graph

import ai.garrovio.core.api.database.DatabaseMetaFetcher
import ai.garrovio.core.graph.dataimage.DatabaseDataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.EmptyDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.introspection.field.FieldModificationStatus
import ai.garrovio.core.graph.introspection.kind.enums.ArgumentRequirement
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.MaterializationOption
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.expressions.declared.DeclaredColumnReferenceExpression
import ai.garrovio.expressions.declared.DeclaredJsonPathExpression
import ai.garrovio.expressions.declared.DeclaredPrimitiveValueExpression
import ai.garrovio.expressions.declared.DeclaredValueExpression
import ai.garrovio.expressions.primitive.PrimitiveValueExpression
import ai.garrovio.expressions.type.utils.ExpressionTypeUtils
import ai.garrovio.graph.declared.CompiledNewField
import ai.garrovio.graph.declared.CompiledSQL
import ai.garrovio.graph.declared.CompiledSQLReplacements
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.declared.CompiledSortByColumnOrAggregation
import ai.garrovio.graph.declared.DeclaredColumnValues
import ai.garrovio.graph.declared.DeclaredSortBy
import ai.garrovio.graph.declared.nodes.CompiledUnnestField
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.graph.declared.nodes.DeclaredJoiningTable
import ai.garrovio.graph.declared.nodes.DeclaredNativeSQLNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode
import ai.garrovio.graph.declared.nodes.base.CompiledNodeInfo
import ai.garrovio.graph.declared.nodes.DeclaredFileDestinationNode
import ai.garrovio.graph.expressions.graph.context.resolveColumnExpression
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.APITableNode
import ai.garrovio.graph.nodes.AddExpressionFieldNode
import ai.garrovio.graph.nodes.ChangeTypeNode
import ai.garrovio.graph.nodes.ChartNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.EditableSourceNode
import ai.garrovio.graph.nodes.EnrichmentNode
import ai.garrovio.graph.nodes.ExternalAPINode
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.GroupByNode
import ai.garrovio.graph.nodes.JoinNode
import ai.garrovio.graph.nodes.MagicColumnNode
import ai.garrovio.graph.nodes.MagicTransformNode
import ai.garrovio.graph.nodes.NestArrayNode
import ai.garrovio.graph.nodes.NestObjectNode
import ai.garrovio.graph.nodes.NewFieldDeclaration
import ai.garrovio.graph.nodes.PivotMode
import ai.garrovio.graph.nodes.PivotNode
import ai.garrovio.graph.nodes.RemoveDuplicatesNode
import ai.garrovio.graph.nodes.SliceFieldsNode
import ai.garrovio.graph.nodes.SortByDeclaration
import ai.garrovio.graph.nodes.SortNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.StandardizeNode
import ai.garrovio.graph.nodes.SubflowDestinationNode
import ai.garrovio.graph.nodes.SubflowNode
import ai.garrovio.graph.nodes.SubflowSourceNode
import ai.garrovio.graph.nodes.UnionNode
import ai.garrovio.graph.nodes.UnnestNode
import ai.garrovio.graph.nodes.UnpivotNode
import ai.garrovio.graph.nodes.WindowExpressionNode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.graph.nodes.base.SQLNode
import ai.garrovio.graph.types.DatabaseDataSource
import ai.garrovio.graph.utils.StringUtils
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.field.InputInfo
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import java.util.IdentityHashMap

/** Writes a column name in an expression: in double quotes, a quote doubled. */
internal fun quoteName(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

/** The name [name], or, when [taken] holds it, the first of `name 2`, `name 3` ... it does not. */
internal fun uniqueName(name: String, taken: Set<String>): String {
    if (name !in taken) return name
    // Numbering starts at 2, so the first clash gets " 2". For example, "Total" with taken
    // {"Total", "Total 2"} gives "Total 3".
    var index = 2
    while ("$name $index" in taken) index++
    return "$name $index"
}

/**
 * Compiles one node: [inputs] are its compiled inputs, in the order it reads them (null for an input that
 * is missing). Problems go to [scope]; [hashId] is the node's hash.
 */
internal class NodeCompiler(
    internal val node: Node,
    internal val inputs: List<CompiledNode?>,
    internal val scope: CompilationScope,
    private val hashId: HashId,
) {
    /**
     * Empty unless the node has exactly one input. Joins and unions therefore read `inputs`
     * directly instead.
     */
    internal val inputFields: List<CompiledField> get() = inputs.singleOrNull()?.providedFields.orEmpty()
    /**
     * Follows the same single-input rule as inputFields. The orders come from the input's compiled
     * node, and nodes that keep them pass them through keptSorts.
     */
    private val inputSorts: List<DeclaredSortBy> get() = inputs.singleOrNull()?.getSorts().orEmpty()

    /**
     * Has one reference per declared input id, in the same order. A missing input still gets a
     * reference, with an empty hash, so the list stays aligned with node.inputNodeIds().
     */
    private val dependsOn: List<CompiledNodeReferenceBase> =
        node.inputNodeIds().mapIndexed { index, id ->
            CompiledNodeReferenceBase(id, inputs.getOrNull(index)?.hashId ?: HashId(""))
        }

    /**
     * The error flag is read from the scope at this moment. Errors reported after this call do not
     * mark the returned info.
     */
    internal fun info(
        providedFields: List<CompiledField>,
        previewFields: List<FieldInfo>,
        sorts: List<DeclaredSortBy> = emptyList(),
    ) = CompiledNodeInfo(hashId, dependsOn, providedFields, previewFields, scope.hasErrors(node.id), sorts)

    /**
     * Every problem of this compiler is attached to this node's id and the given setting, or to
     * the whole node when property is null.
     */
    internal fun error(property: String?, message: String) = scope.error(node.id, property, message)

    /**
     * Builds lineage: the input's id first, then the source ids that the input's preview recorded
     * for the same field id. For example, a column read by source S and passed through filter F
     * has [S] at F and [F, S] at the node after F.
     */
    private fun sourceIds(field: CompiledField, input: CompiledNode? = inputs.singleOrNull()): List<NodeId> =
        listOfNotNull(input?.id) + (input?.previewFields?.firstOrNull { it.id == field.id }?.sourceNodeIds.orEmpty())

    /**
     * Keeps each column's name as its original name and marks it unchanged, with lineage taken
     * from the given input.
     */
    internal fun unaltered(fields: List<CompiledField>, input: CompiledNode? = inputs.singleOrNull()) =
        fields.map { FieldInfo.fromCompiledField(it, it.name, sourceIds(it, input), FieldModificationStatus.Unaltered) }

    /**
     * Has no original name, and its only source is the single input (none when there are zero or
     * several inputs).
     */
    internal fun added(field: CompiledField) =
        FieldInfo.fromCompiledField(field, null, listOfNotNull(inputs.singleOrNull()?.id), FieldModificationStatus.Added)

    /**
     * Resolves the name through the scope's context for this setting, which also records that
     * context under the setting's path. A name that is not found gives null and an error, and
     * callers drop the reference.
     */
    internal fun column(property: String, name: String, fields: List<CompiledField> = inputFields): CompiledField? {
        val found = scope.context(node, property, fields).column(name)
        if (found == null) error(property, "Column '$name' is not in the input")
        return found
    }

    /** The types of the expressions with errors, as far as they could be typed: the columns they make keep a type. */
    private val partialTypes = IdentityHashMap<DeclaredValueExpression, FieldType>()

    /**
     * Any parse or type error of the text is reported on the setting, and the expression is still
     * returned so later columns can be typed.
     */
    private fun expression(property: String, text: String, fields: List<CompiledField> = inputFields): DeclaredValueExpression {
        // The scope reuses the context of this setting when the columns are the same, so repeated
        // calls do not replace it.
        val resolved = scope.context(node, property, fields).compileExpression(text)
        resolved.errors.forEach { error(property, it) }
        // The parsed tree is kept only when there are no errors, so downstream code sees either a
        // clean expression or none.
        val compiled = DeclaredValueExpression(text, resolved.expression.takeIf { resolved.errors.isEmpty() }, resolved.errors)
        (resolved.expression?.type as? FieldType)?.let { partialTypes[compiled] = it }
        return compiled
    }

    /** The type of [expression] (as far as it could be typed when it has errors), text when it has none. */
    private fun typeOf(expression: DeclaredValueExpression): FieldType =
        expression.parsedExpression?.type as? FieldType ?: partialTypes[expression] ?: PrimitiveType.default

    /**
     * Sort entries naming unknown columns are dropped after column() reports them.
     */
    private fun sortBy(property: String, sorts: List<SortByDeclaration>, fields: List<CompiledField> = inputFields): List<CompiledSortBy> =
        sorts.mapNotNull { sort -> column(property, sort.column, fields)?.let { CompiledSortBy(it, sort.sortKind, sort.specialValuesLocation) } }

    /** The input's orders whose columns are still among [fields] (by id). */
    private fun keptSorts(fields: List<CompiledField>): List<DeclaredSortBy> {
        // Matching is by column id, not name. A sorted column that was renamed or retyped but kept
        // its id keeps its order, now pointing at the new field; an order whose column is gone is
        // dropped.
        val ids = fields.associateBy { it.id }
        return inputSorts.mapNotNull { sort ->
            ids[sort.declaration.targetColumn.id]?.let { sort.copy(declaration = sort.declaration.copy(targetColumn = it)) }
        }
    }

    fun compile(): CompiledNode {
        // Missing inputs are reported first, so the per-node method below runs with this error
        // already in the scope.
        inputs.forEachIndexed { index, input ->
            if (input == null) {
                // Indexes of inputs and inputNodeIds correspond, as GraphManager builds inputs by
                // mapping inputNodeIds().
                val id = node.inputNodeIds()[index]
                // An empty id means no edge was drawn; a non-empty id whose compiled node is
                // absent names a node that is not compiled.
                error(null, if (id.id.isEmpty()) "The node is not connected to an input" else "Input node ${id.id} is missing")
            }
        }
        // Kotlin's `when` takes the first matching branch, so order matters: MagicTransformNode is
        // handled by sql() as an SQLNode, yet it must come before the SQLNode branch to get its
        // prompt handled too. A node class with no branch throws.
        return when (node) {
            is SourceNode -> source(node)
            is EditableSourceNode -> editableSource(node)
            is SubflowSourceNode -> subflowSource(node)
            is FilterNode -> filter(node)
            is AddExpressionFieldNode -> addExpression(node, node.newFields)
            is ChangeTypeNode -> changeType(node)
            is GroupByNode -> groupBy(node)
            is SortNode -> sort(node)
            is JoinNode -> join(node)
            is UnionNode -> union(node)
            is SliceFieldsNode -> slice(node)
            is RemoveDuplicatesNode -> removeDuplicates(node)
            is StandardizeNode -> standardize(node)
            is PivotNode -> if (node.mode == PivotMode.ValuesAreColumns) pivotColumns(node) else pivotRows(node)
            is UnpivotNode -> unpivot(node)
            is NestArrayNode -> nest(node, node.fieldsToNest, node.newFieldName, node.putAt, isArray = true)
            is NestObjectNode -> nest(node, node.fieldsToNest, node.newFieldName, node.putAt, isArray = false)
            is UnnestNode -> unnest(node)
            is WindowExpressionNode -> window(node)
            is MagicTransformNode -> sql(node).also { magicTransformPrompt(node) }
            is MagicColumnNode -> magicColumn(node)
            is EnrichmentNode -> enrichment(node)
            is APISearchNode -> apiSearch(node)
            is ExternalAPINode -> externalApi(node)
            is APITableNode -> apiTable(node)
            is SQLNode -> sql(node)
            is SubflowNode -> subflow(node)
            is SubflowDestinationNode -> DeclaredSubflowDestinationNode(node, passThrough())
            is DestinationNode -> destination(node)
            is ChartNode -> DeclaredChartNode(node, passThrough())
            else -> throw IllegalArgumentException("${node.logName()} cannot be compiled")
        }
    }

    /**
     * Used by nodes that keep the rows' shape: the same columns, all unaltered, and the input's
     * orders kept.
     */
    internal fun passThrough(): CompiledNodeInfo = info(inputFields, unaltered(inputFields), inputSorts)

    /**
     * Source columns have no source ids and no row orders.
     */
    private fun sourceInfo(fields: List<CompiledField>) =
        info(fields, fields.map { FieldInfo.fromCompiledField(it, it.name, emptyList(), FieldModificationStatus.Unaltered) })

    /**
     * Each declaration becomes a field with its name, type and format; the field id is left to
     * CompiledField.
     */
    private fun declaredFields(fields: List<FieldDeclaration>): List<CompiledField> = fields.map { CompiledField(it.name, it.type, format = it.format) }

    private fun source(node: SourceNode): CompiledNode = when (val image = node.dataImage) {
        is FileDataImage, is DriveDataImage -> {
            // Both file and drive images are compiled from their main image. The cast throws if
            // mainDataImage is anything other than a FileDataImage.
            val file = image.mainDataImage as FileDataImage
            val fields = chosenFields(node, file.schema.fields, "file")
            DeclaredFileSourceNode(node, sourceInfo(fields), file, fields)
        }
        is DatabaseDataImage -> {
            val request = image.connectorMetaRequest
            // unitType is compared with "VIEW" ignoring case; a null or any other value is treated
            // as a plain table.
            val external = DatabaseDataSource(
                connection = node.connection,
                catalogName = request.dbName,
                schemaName = request.schema.orEmpty(),
                tableName = request.unitName.orEmpty(),
                type = if (request.unitType.equals(TableType.VIEW.name, ignoreCase = true)) TableType.VIEW else TableType.TABLE,
            )
            // Compilation goes on after this error, so the node still provides the columns it
            // chose.
            if (external.tableName.isBlank()) error("dataImage", "No table is chosen")
            // databaseColumns may query the database. It falls back to the node's importedFields
            // and reports its own errors when it cannot.
            val fields = chosenFields(node, scope.databaseColumns(node, request), "table")
            // A blank filter gives none. Otherwise the filter resolves against the chosen columns
            // only, not every column of the table.
            val filter = node.filter.takeIf { it.isNotBlank() }?.let { expression("filter", it, fields) }
            DeclaredDatabaseSourceNode(node, sourceInfo(fields), external, fields, filter)
        }
        is EmptyDataImage -> {
            // This is still compiled as an empty file source, so nodes downstream compile against
            // zero columns.
            error("dataImage", "No data is chosen")
            DeclaredFileSourceNode(node, sourceInfo(emptyList()), FileDataImage.empty, emptyList())
        }
    }

    /** The columns a source reads: those the user chose (checked against [available]), else all of them. */
    private fun chosenFields(node: SourceNode, available: List<FieldDeclaration>, what: String): List<CompiledField> {
        // No columns chosen means every available column is read, with the available types.
        if (node.importedFields.isEmpty()) return declaredFields(available)
        val names = available.mapTo(HashSet()) { it.name }
        // The check is skipped when nothing is available (for example, when the table could not be
        // read), so the user's choice is not flagged column by column.
        if (available.isNotEmpty()) {
            node.importedFields.filterNot { it.name in names }.forEach { error("importedFields", "Column '${it.name}' is not in the $what") }
        }
        // The user's declarations, with their own types, are returned even for columns that were
        // flagged.
        return declaredFields(node.importedFields)
    }

    private fun editableSource(node: EditableSourceNode): CompiledNode {
        val fields = declaredFields(node.fields)
        // Each row is read cell by cell in column order. A row shorter than the columns gives null
        // cells, and each text is parsed as its column's declared type.
        val data = node.data.map { row ->
            node.fields.mapIndexed { index, field ->
                val text = row.getOrNull(index) ?: return@mapIndexed null
                DeclaredPrimitiveValueExpression.parsePrimitiveValueOrNull(PrimitiveValueExpression(text), field.type).value
            }
        }
        return DeclaredEditableSourceNode(node, sourceInfo(fields), fields, data)
    }

    private fun subflowSource(node: SubflowSourceNode): CompiledNode =
        DeclaredSubflowSourceNode(node, sourceInfo(declaredFields(node.fields)))

    private fun filter(node: FilterNode): CompiledNode {
        // The expression resolves against the single input's columns.
        val expression = expression("filterExpression", node.filterExpression)
        val type = expression.parsedExpression?.type
        // Checked only when the expression typed cleanly, since an expression with errors has no
        // parsed tree and its errors were already reported.
        if (type != null && type is FieldType && type != PrimitiveType.Boolean) {
            error("filterExpression", "The filter must be a condition (Boolean), not ${type.humanName}")
        }
        return DeclaredFilterNode(node, passThrough(), expression)
    }

    /** The new and replaced columns of [newFields] placed as the node's SQL places them. */
    private fun addExpression(node: FollowUpNode, newFields: List<NewFieldDeclaration>, types: Map<String, FieldType> = emptyMap()): CompiledNode {
        // Positions in putAt count input columns: k places the new column after the k-th input
        // column. For example, input [a, b, c] and x at 2 give [a, b, x, c].
        val input = inputFields
        val taken = input.mapTo(HashSet()) { it.name }
        val compiled = newFields.mapIndexed { index, new ->
            val property = "newFields"
            val value = expression(property, new.expression)
            val replaced = new.replacedFieldName?.let { column(property, it) }
            // A type given by the caller (as changeType gives) wins over the type inferred from
            // the expression.
            val type = types[new.name] ?: typeOf(value)
            // Only new columns claim names. Because taken grows, two new columns with one name
            // clash with each other as well as with the input.
            if (new.replacedFieldName == null) {
                if (new.name.isBlank()) error(property, "New column ${index + 1} has no name")
                else if (new.name in taken) error(property, "Column '${new.name}' already exists")
                taken += new.name
            }
            // Allowed values are 0 to input.size. An out-of-range position becomes null after the
            // error, and the column is then placed first like 0.
            val putAt = new.putAt?.takeIf { it in 0..input.size }.also {
                if (new.putAt != null && it == null) error(property, "Column position ${new.putAt} is out of the ${input.size} columns")
            }
            // A replacement keeps the replaced column's id, so orders and lineage follow it. A
            // replacement whose target was not found gives no column at all.
            val field = when {
                replaced != null -> CompiledField(replaced.name, type, replaced.id)
                new.replacedFieldName != null -> null
                else -> CompiledField(new.name, type)
            }
            CompiledNewField(field, value, putAt, replaced?.name)
        }
        val provided = ArrayList<CompiledField>()
        val preview = ArrayList<FieldInfo>()
        fun addNew(new: CompiledNewField) {
            val field = new.newField ?: return
            provided += field
            preview += added(field)
        }
        // New columns at position null or 0 go before every input column, in declaration order.
        compiled.filter { !it.overwrite && (it.putAt ?: 0) == 0 }.forEach(::addNew)
        input.forEachIndexed { index, field ->
            val replacement = compiled.lastOrNull { it.overwrite && it.replacedFieldName == field.name }
            if (replacement?.newField != null) {
                // The old column is shown as removed, preview only, with an id suffix so it does
                // not clash with the replacement, which keeps the original id.
                preview += FieldInfo.fromCompiledField(field, field.name, sourceIds(field), FieldModificationStatus.Removed)
                    .copy(id = "${field.id}#old", isPreviewOnly = true)
                provided += replacement.newField
                preview += FieldInfo.fromCompiledField(replacement.newField, field.name, sourceIds(field), FieldModificationStatus.Changed)
            } else {
                provided += field
                preview += FieldInfo.fromCompiledField(field, field.name, sourceIds(field), FieldModificationStatus.Unaltered)
            }
            // Columns placed after this input column follow it, in declaration order.
            compiled.filter { !it.overwrite && it.putAt == index + 1 }.forEach(::addNew)
        }
        // Orders on a replaced column survive, since the replacement has the same id.
        return DeclaredAddExpressionFieldNode(node, info(provided, preview, keptSorts(provided)), compiled)
    }

    /** A change of types: each column converted by the conversion function of its type, in place. */
    private fun changeType(node: ChangeTypeNode): CompiledNode {
        // Each conversion becomes a replacement of its column, so addExpression places it in place
        // with the replaced column's id.
        val conversions = node.fieldsToConvert
        val newFields = conversions.mapNotNull { conversion ->
            val field = column("fieldsToConvert", conversion.fieldToConvert.expression) ?: return@mapNotNull null
            NewFieldDeclaration(field.name, conversionExpression(field, conversion.targetType), replacedFieldName = field.name)
        }
        // Has the same columns as the lookups above, so the scope returns the context it already
        // recorded for "fieldsToConvert".
        val context = scope.context(node, "fieldsToConvert", inputFields)
        // Keyed by the resolved column name, which is also the name of the replacement, so the
        // target type overrides the conversion function's inferred type.
        val types = conversions.mapNotNull { conversion ->
            resolveColumnExpression(context, conversion.fieldToConvert)?.let { it.name to conversion.targetType }
        }.toMap()
        return addExpression(node, newFields, types)
    }

    private fun conversionExpression(field: CompiledField, type: FieldType): String {
        // For example, a column named Price converted to Float gives ToDecimal("Price").
        val column = quoteName(field.name)
        // Semantic types are converted by the function of their underlying primitive.
        val primitive = if (type is SemanticType) type.underlyingPrimitive else type
        return when (primitive) {
            PrimitiveType.String -> "ToString($column)"
            PrimitiveType.Integer -> "ToInteger($column)"
            PrimitiveType.Float -> "ToDecimal($column)"
            PrimitiveType.Boolean -> "ToBoolean($column)"
            PrimitiveType.Date -> "ToDate($column)"
            PrimitiveType.Time -> "ToTime($column)"
            PrimitiveType.DateTime -> "ToDateTime($column)"
            is ArrayType -> "ToArray($column)"
            is ObjectType -> "ToObject($column)"
            is SemanticType -> "ToString($column)"
        }
    }

    private fun groupBy(node: GroupByNode): CompiledNode {
        // Grouping keys that cannot be resolved are dropped, after an error.
        val keys = node.groupBy.mapNotNull { column("groupBy", it) }
        // Aggregation names must differ from the keys and from each other; taken.add fails on a
        // repeat.
        val taken = keys.mapTo(HashSet()) { it.name }
        val aggregations = node.aggregations.map { aggregation ->
            val value = expression("aggregations", aggregation.expression)
            if (aggregation.name.isBlank()) error("aggregations", "An aggregation has no name")
            if (!taken.add(aggregation.name)) error("aggregations", "Column '${aggregation.name}' already exists")
            // The aggregation's type is its expression's type, the partial type when it has
            // errors, or the default.
            CompiledField(aggregation.name, typeOf(value)) to value
        }
        val provided = keys + aggregations.map { it.first }
        val sorts = node.sortBy.mapNotNull { sort ->
            val key = keys.firstOrNull { it.name.equals(sort.column, ignoreCase = true) }
            val aggregation = aggregations.firstOrNull { it.first.name.equals(sort.column, ignoreCase = true) }?.first
            when {
                // A sort on a key carries the key column, while a sort on an aggregation carries
                // only the aggregation's name.
                key != null -> CompiledSortByColumnOrAggregation(null, sort.sortKind, sort.specialValuesLocation, key)
                aggregation != null -> CompiledSortByColumnOrAggregation(aggregation.name, sort.sortKind, sort.specialValuesLocation)
                else -> null.also { error("sortBy", "Column '${sort.column}' is neither grouped by nor aggregated") }
            }
        }
        val preview = unaltered(keys) + aggregations.map { added(it.first) }
        // Only the sorts that toCompiledSortBy turns into a column order become the node's output
        // orders, stamped with this node's id.
        val dataSorts = sorts.mapNotNull { it.toCompiledSortBy() }.map { DeclaredSortBy(it, node.id) }
        return DeclaredGroupByNode(node, info(provided, preview, dataSorts), keys, aggregations, sorts)
    }

    private fun sort(node: SortNode): CompiledNode {
        // The node's own orders replace the input's instead of being added to them.
        val sorts = sortBy("sortBy", node.sortBy)
        return DeclaredSortNode(node, info(inputFields, unaltered(inputFields), sorts.map { DeclaredSortBy(it, node.id) }), sorts)
    }

    private fun join(node: JoinNode): CompiledNode {
        // Input 0 is the main table and input 1 the joining table. A missing side contributes no
        // columns.
        val main = inputs.getOrNull(0)
        val joining = inputs.getOrNull(1)
        val mainFields = main?.providedFields.orEmpty()
        val joiningFields = joining?.providedFields.orEmpty()
        val joinColumns = node.joining.joinColumns.map { columns ->
            val mainValue = DeclaredValueExpression.compile(columns.main, scope.context(node, "mainTable", mainFields))
            val joiningValue = DeclaredValueExpression.compile(columns.joining, scope.context(node, "joiningTable", joiningFields))
            mainValue.errors.forEach { error("joining", "Main table: $it") }
            joiningValue.errors.forEach { error("joining", "Joining table: $it") }
            val mainType = mainValue.parsedExpression?.type as? FieldType
            val joiningType = joiningValue.parsedExpression?.type as? FieldType
            // Checked only when both sides typed. Two types with no common type cannot be compared
            // in the join condition.
            if (mainType != null && joiningType != null && ExpressionTypeUtils.calculateCommonType(mainType, joiningType) == null) {
                error("joining", "Cannot join ${mainType.humanName} with ${joiningType.humanName}")
            }
            mainValue to joiningValue
        }
        // Only a cross join may have no join columns.
        if (joinColumns.isEmpty() && node.joining.joinKind != JoinKind.CROSS) {
            error("joining", "No columns to join on")
        }
        val taken = mainFields.mapTo(HashSet()) { it.name }
        val renamedJoining = joiningFields.map { field ->
            val name = uniqueName(field.name, taken).also { taken += it }
            // The original id is kept only when the name is unchanged and no main column has that
            // id. Otherwise it is prefixed with the joining node's id, so every provided id stays
            // unique.
            field.copy(name = name, id = if (name == field.name && mainFields.none { it.id == field.id }) field.id else "${joining?.id?.id}:${field.id}")
        }
        val preview = mainFields.map { FieldInfo.fromCompiledField(it, it.name, listOfNotNull(main?.id), FieldModificationStatus.Unaltered) } +
            renamedJoining.zip(joiningFields) { renamed, original ->
                FieldInfo.fromCompiledField(
                    renamed, original.name, listOfNotNull(joining?.id),
                    if (renamed.name == original.name) FieldModificationStatus.Unaltered else FieldModificationStatus.Changed,
                )
            }
        // dependsOn has one entry per declared input id. The fallback to the node's declared
        // tables, with an empty hash, covers a node declaring fewer inputs.
        val mainReference = dependsOn.getOrElse(0) { CompiledNodeReferenceBase(node.mainTable.nodeId, HashId("")) }
        val joiningReference = dependsOn.getOrElse(1) { CompiledNodeReferenceBase(node.joiningTable.nodeId, HashId("")) }
        return DeclaredJoinNode(
            node, info(mainFields + renamedJoining, preview), mainReference,
            DeclaredJoiningTable(joiningReference, node.joining.joinKind, joinColumns),
        )
    }

    /** Columns of the same name make one column, of the common type of theirs; the order is that of their first appearance. */
    private fun union(node: UnionNode): CompiledNode {
        // Compilation goes on after this error, merging whatever inputs there are.
        if (inputs.size < 2) error("inputNodes", "A union needs at least two inputs")
        val byName = LinkedHashMap<String, CompiledField>()
        val from = LinkedHashMap<String, MutableList<NodeId>>()
        // Missing inputs are skipped. Columns are merged by exact name, in order of first
        // appearance.
        inputs.filterNotNull().forEach { input ->
            input.providedFields.forEach { field ->
                val known = byName[field.name]
                byName[field.name] = if (known == null) field
                else known.copy(type = ExpressionTypeUtils.calculateCommonType(known.type, field.type) ?: PrimitiveType.String)
                // Every input providing the name is recorded, in input order, as a source of the
                // merged column.
                from.getOrPut(field.name) { mutableListOf() } += input.id
            }
        }
        val fields = byName.values.toList()
        val preview = fields.map { FieldInfo.fromCompiledField(it, it.name, from[it.name].orEmpty(), FieldModificationStatus.Unaltered) }
        return DeclaredUnionNode(node, info(fields, preview))
    }

    private fun slice(node: SliceFieldsNode): CompiledNode {
        val taken = HashSet<String>()
        // Output columns follow the order of the node's list, not the input's.
        val kept = node.fields.mapNotNull { slice ->
            val field = column("fields", slice.name) ?: return@mapNotNull null
            // A blank new name keeps the column's own name.
            val name = slice.newName?.takeIf { it.isNotBlank() } ?: field.name
            // Two kept columns ending up with the same output name are reported, but both are
            // still provided.
            if (!taken.add(name)) error("fields", "Column '$name' is taken twice")
            field to field.copy(name = name)
        }
        val keptIds = kept.mapTo(HashSet()) { it.first.id }
        val preview = kept.map { (old, new) ->
            FieldInfo.fromCompiledField(new, old.name, sourceIds(old),
                if (old.name == new.name) FieldModificationStatus.Unaltered else FieldModificationStatus.Changed)
        } + inputFields.filterNot { it.id in keptIds }.map {
            // Dropped columns appear in the preview only, marked as removed.
            FieldInfo.fromCompiledField(it, it.name, sourceIds(it), FieldModificationStatus.Removed).copy(isPreviewOnly = true)
        }
        val provided = kept.map { it.second }
        // Renamed columns keep their ids, so the input's orders on them survive.
        return DeclaredSliceFieldsNode(node, info(provided, preview, keptSorts(provided)))
    }

    private fun removeDuplicates(node: RemoveDuplicatesNode): CompiledNode {
        // An empty list checks every input column.
        val fields = if (node.fieldsToCheck.isEmpty()) inputFields else node.fieldsToCheck.mapNotNull { column("fieldsToCheck", it) }
        return DeclaredRemoveDuplicatesNode(node, passThrough(), fields)
    }

    private fun standardize(node: StandardizeNode): CompiledNode {
        val source = column("sourceColumn", node.sourceColumn.expression)
        // Flattens the mappings into pairs of source value and standard value.
        val values = node.mappings.flatMap { mapping -> mapping.sourceValues.map { it to mapping.value } }
        // A source value is reported only when it maps to more than one distinct standard value;
        // repeating the same mapping is not an error.
        values.groupBy { it.first }.filterValues { it.map { pair -> pair.second }.distinct().size > 1 }.keys
            .forEach { error("mappings", "Value '$it' is standardized in two ways") }
        // With no new name, or no resolved source, the result overwrites the source column in
        // place as a String. Its field is null when the source is missing.
        val newField = if (node.newFieldName.isBlank() || source == null) {
            CompiledNewField(source?.copy(type = PrimitiveType.String), null, replacedFieldName = source?.name)
        } else {
            if (inputFields.any { it.name == node.newFieldName }) error("newFieldName", "Column '${node.newFieldName}' already exists")
            // A named new column is appended after every input column.
            CompiledNewField(CompiledField(node.newFieldName, PrimitiveType.String), null, inputFields.size)
        }
        val provided = when {
            // Replaces the column whose name is the replaced name, keeping its position.
            newField.overwrite -> inputFields.map { if (it.name == newField.replacedFieldName) newField.newField!! else it }
            else -> inputFields + listOfNotNull(newField.newField)
        }
        // Preview statuses are chosen by id: a field with no matching input id is Added, the
        // overwritten column is Changed, and the rest are Unaltered.
        val preview = provided.map { field ->
            val original = inputFields.firstOrNull { it.id == field.id }
            FieldInfo.fromCompiledField(field, original?.name, sourceIds(field), when {
                original == null -> FieldModificationStatus.Added
                field.name == newField.replacedFieldName -> FieldModificationStatus.Changed
                else -> FieldModificationStatus.Unaltered
            })
        }
        return DeclaredStandardizeNode(
            node, info(provided, preview, keptSorts(provided)), source ?: CompiledField(node.sourceColumn.expression, PrimitiveType.default),
            values, newField,
        )
    }

    private fun pivotColumns(node: PivotNode): CompiledNode {
        // The group keys are compiled as sort entries, so they also become the node's output
        // orders.
        val groupBy = sortBy("groupBy", node.groupBy)
        val declared = node.valuesAsColumns
        val sourceColumn = DeclaredColumnReferenceExpression.compile(
            declared.sourceColumn.sourceColumn.expression, scope.context(node, "valuesAsColumns", inputFields),
        )
        // Errors of the pivoted column reference are reported on "valuesAsColumns".
        sourceColumn.errors.forEach { error("valuesAsColumns", it) }
        // A blank aggregation counts rows.
        val aggregation = expression("valuesAsColumns", declared.aggregation.ifBlank { "Count()" })
        val taken = groupBy.mapTo(HashSet()) { it.targetColumn.name }
        // Each listed value becomes a column, with its name made unique against the keys and
        // earlier values. For example, keys [Region] with values ["Region", "East"] give columns
        // "Region 2" and "East".
        val values = declared.sourceColumn.values.map { value ->
            CompiledField(uniqueName(value, taken).also { taken += it }, typeOf(aggregation))
        }
        // An empty value list is an error only with noValueLoading set.
        if (values.isEmpty() && node.noValueLoading) error("valuesAsColumns", "No values to make columns of")
        val keys = groupBy.map { it.targetColumn }
        val provided = keys + values
        val preview = unaltered(keys) + values.map(::added)
        return DeclaredPivotNodeValuesAreColumns(
            node, info(provided, preview, groupBy.map { DeclaredSortBy(it, node.id) }), groupBy,
            DeclaredColumnValues(sourceColumn, values), listOf(aggregation),
        )
    }

    /**
     * The values of the pivoted column make the columns, as for [pivotColumns]; each aggregation is a row,
     * labelled with its expression (in a first column) when there are several.
     */
    private fun pivotRows(node: PivotNode): CompiledNode {
        val groupBy = sortBy("groupBy", node.groupBy)
        val declared = node.valuesAsColumns
        val sourceColumn = DeclaredColumnReferenceExpression.compile(
            declared.sourceColumn.sourceColumn.expression, scope.context(node, "valuesAsColumns", inputFields),
        )
        sourceColumn.errors.forEach { error("valuesAsColumns", it) }
        // Each aggregation resolves against the input's columns.
        val aggregations = node.aggregations.map { expression("aggregations", it.expression) }
        val taken = groupBy.mapTo(HashSet()) { it.targetColumn.name }
        // With one aggregation there is no label column. "Aggregation" is reserved before the
        // value columns, so a value of that name is renamed instead.
        val label = if (aggregations.size > 1) {
            listOf(CompiledField(uniqueName("Aggregation", taken).also { taken += it }, PrimitiveType.String))
        } else emptyList()
        // The value columns hold every aggregation's result, so they take the common type of them
        // all. The type falls back to String when no common type exists or there are no
        // aggregations.
        val valueType = aggregations.map(::typeOf).reduceOrNull { a, b -> ExpressionTypeUtils.calculateCommonType(a, b) ?: PrimitiveType.String }
            ?: PrimitiveType.String
        val values = declared.sourceColumn.values.map { value ->
            CompiledField(uniqueName(value, taken).also { taken += it }, valueType)
        }
        // An empty value list is an error only with noValueLoading set.
        if (values.isEmpty() && node.noValueLoading) error("valuesAsColumns", "No values to make columns of")
        val keys = groupBy.map { it.targetColumn }
        // Keys come first, then the label column (if any), then one column per value.
        val provided = keys + label + values
        val preview = unaltered(keys) + (label + values).map(::added)
        return DeclaredPivotNodeValuesAreRows(
            node, info(provided, preview, groupBy.map { DeclaredSortBy(it, node.id) }), groupBy,
            DeclaredColumnValues(sourceColumn, values), aggregations,
        )
    }

    private fun unpivot(node: UnpivotNode): CompiledNode {
        // Columns that cannot be resolved are dropped, after an error.
        val columns = node.columnsToBecomeRows.mapNotNull { column("columnsToBecomeRows", it) }
        if (columns.isEmpty()) error("columnsToBecomeRows", "No columns to turn into rows")
        // The value column holds every turned column, so it takes their common type, or String
        // when there is none or no columns.
        val valueType = columns.map { it.type }.reduceOrNull { a, b -> ExpressionTypeUtils.calculateCommonType(a, b) ?: PrimitiveType.String }
            ?: PrimitiveType.String
        val turned = columns.mapTo(HashSet()) { it.id }
        // Columns not turned into rows are kept, in input order.
        val kept = inputFields.filterNot { it.id in turned }
        val taken = kept.mapTo(HashSet()) { it.name }
        // The name column is reserved first, so the value column can never take its name. For
        // example, with a kept column "Name", the defaults give "Name 2" and "Value".
        val nameField = CompiledField(uniqueName(node.nameField.ifBlank { "Name" }, taken).also { taken += it }, PrimitiveType.String)
        val valueField = CompiledField(uniqueName(node.valueField.ifBlank { "Value" }, taken), valueType)
        val provided = kept + nameField + valueField
        val preview = unaltered(kept) + added(nameField) + added(valueField)
        return DeclaredUnpivotNode(node, info(provided, preview), columns, nameField, valueField)
    }

    /** Adds the new column [newField] where [putAt] says, as the node's SQL does: first when null or 0. */
    private fun withNewColumn(newField: CompiledNewField): Pair<List<CompiledField>, List<FieldInfo>> {
        // No new column means a plain pass-through of the input's columns.
        val field = newField.newField ?: return inputFields to unaltered(inputFields)
        val position = newField.putAt ?: 0
        // Null means first, and the position is clamped to the column count.
        val provided = inputFields.toMutableList().apply { add(position.coerceIn(0, size), field) }
        // The new column is found by reference, so an input column equal to it is still shown as
        // unaltered.
        val preview = provided.map { if (it === field) added(it) else unaltered(listOf(it)).single() }
        return provided to preview
    }

    private fun nest(node: FollowUpNode, names: List<String>, newFieldName: String, putAt: Int?, isArray: Boolean): CompiledNode {
        // Columns that cannot be resolved are dropped, after an error.
        val fields = names.mapNotNull { column("fieldsToNest", it) }
        if (fields.isEmpty()) error("fieldsToNest", "No columns to nest")
        if (newFieldName.isBlank()) error("newFieldName", "The new column has no name")
        if (inputFields.any { it.name == newFieldName }) error("newFieldName", "Column '$newFieldName' already exists")
        val type: FieldType = if (isArray) {
            // Elements take the common type of the nested columns, String where there is none, and
            // a null element type when no column was resolved.
            ArrayType(fields.map { it.type }.reduceOrNull { a, b -> ExpressionTypeUtils.calculateCommonType(a, b) ?: PrimitiveType.String })
        } else ObjectType(fields)
        // The position is clamped to the number of input columns.
        val newField = CompiledNewField(CompiledField(newFieldName, type), null, putAt?.coerceIn(0, inputFields.size))
        val (provided, preview) = withNewColumn(newField)
        val sorts = keptSorts(provided)
        // The casts rely on isArray matching the node's class, as compile() passes it.
        return if (isArray) DeclaredNestArrayNode(node as NestArrayNode, info(provided, preview, sorts), fields, newField)
        else DeclaredNestObjectNode(node as NestObjectNode, info(provided, preview, sorts), fields, newField)
    }

    private fun unnest(node: UnnestNode): CompiledNode {
        val source = column("sourceColumn", node.sourceColumn.expression)
        val sourceType = source?.type
        // JSON may come as an array, an object or text; any other known type is reported.
        if (sourceType != null && sourceType !is ArrayType && sourceType !is ObjectType && sourceType != PrimitiveType.String) {
            error("sourceColumn", "Column '${source.name}' holds ${sourceType.humanName}, not JSON")
        }
        val taken = inputFields.mapTo(HashSet()) { it.name }
        // Each extracted field takes its declared type and must not clash with the input or with
        // earlier extracted fields.
        val fields = node.unnestFields.map { declared ->
            val path = DeclaredJsonPathExpression.compile(declared.path)
            path.errors.forEach { error("unnestFields", it) }
            if (!taken.add(declared.name)) error("unnestFields", "Column '${declared.name}' already exists")
            CompiledUnnestField(CompiledField(declared.name, declared.type), path)
        }
        // An expanded element takes the source array's element type, else the default type.
        val valueType = (sourceType as? ArrayType)?.elementType ?: PrimitiveType.default
        val newField = if (node.expandArray) {
            if (node.newFieldName.isBlank()) error("newFieldName", "The new column has no name")
            // The element column's name is made unique against the input and extracted names, and
            // it is placed after every input column.
            CompiledNewField(CompiledField(uniqueName(node.newFieldName, taken), valueType), null, inputFields.size)
        } else CompiledNewField(null, null)
        // The element column comes first, then the extracted fields, all after the input's
        // columns.
        val added = listOfNotNull(newField.newField) + fields.map { it.field }
        val provided = inputFields + added
        val preview = unaltered(inputFields) + added.map(::added)
        return DeclaredUnnestNode(node, info(provided, preview), source ?: CompiledField(node.sourceColumn.expression, PrimitiveType.default),
            fields, newField, valueType)
    }

    private fun window(node: WindowExpressionNode): CompiledNode {
        val invocation = node.aggregationInvocation
        // A blank column means the function has no argument.
        val columnToProcess = invocation.column?.takeIf { it.isNotBlank() }?.let { column("aggregationInvocation", it) }
        if (columnToProcess == null && invocation.windowFunction.argumentRequirement == ArgumentRequirement.OneArgumentRequired) {
            error("aggregationInvocation", "${invocation.windowFunction.name} needs a column")
        }
        val context = scope.context(node, "partitionBy", inputFields)
        // Names are quoted before resolving, so names with spaces or quotes are read as column
        // references.
        val partitionBy = node.partitionBy.map { name ->
            DeclaredColumnReferenceExpression.compile(quoteName(name), context).also { reference ->
                reference.errors.forEach { error("partitionBy", it) }
            }
        }
        val sorts = sortBy("sortBy", node.sortBy)
        // ROW_NUMBER and COUNT give integers and AVG gives a decimal. Other functions take the
        // processed column's type, or Integer without one.
        val type: FieldType = when (invocation.windowFunction.name) {
            "ROW_NUMBER", "COUNT" -> PrimitiveType.Integer
            "AVG" -> PrimitiveType.Float
            else -> columnToProcess?.type ?: PrimitiveType.Integer
        }
        if (node.newFieldName.isBlank()) error("newFieldName", "The new column has no name")
        if (inputFields.any { it.name == node.newFieldName }) error("newFieldName", "Column '${node.newFieldName}' already exists")
        // The window result is appended after every input column.
        val newField = CompiledNewField(CompiledField(node.newFieldName, type), null, inputFields.size)
        val provided = inputFields + newField.newField!!
        val preview = unaltered(inputFields) + added(newField.newField)
        // Rows keep their order, so the input's orders are kept.
        return DeclaredWindowExpressionNode(node, info(provided, preview, keptSorts(provided)), columnToProcess, partitionBy, sorts, newField)
    }

    /**
     * The node's SQL with system names: as given when the SQL has its replacements, else the user's SQL
     * with the inputs' aliases and columns replaced by system names.
     */
    private fun sql(node: SQLNode): CompiledNode {
        // Missing inputs are skipped. A blank alias falls back to the input node's name.
        val inputInfos = node.inputNodes.mapIndexedNotNull { index, alias ->
            inputs.getOrNull(index)?.let { InputInfo(it.id, alias.alias.ifBlank { it.declaration.name }, it.providedFields) }
        }
        val declared = node.complexSQL
        // Stored replacements are used only together with stored system SQL. Otherwise they are
        // generated from the current inputs.
        val replacements = declared.replacements.takeIf { declared.internalSQL.isNotBlank() && it.isNotEmpty() }
            ?: StringUtils.generateReplacements(inputInfos)
        // The same condition as above, so the SQL and the replacements are either both stored or
        // both derived. Derived SQL maps each human name to its system name in the user's SQL, or
        // in the stored system SQL when the user's is blank.
        val internalSQL = declared.internalSQL.takeIf { declared.replacements.isNotEmpty() && it.isNotBlank() }
            ?: StringUtils.applySQLReplacements(
                declared.sql.ifBlank { declared.internalSQL },
                StringUtils.toMap(replacements, inputInfos).entries.associate { (system, human) -> human to system },
            )
        val known = inputInfos.mapTo(HashSet()) { it.nodeId }
        // Reports every stored replacement that refers to a node not among the current inputs.
        replacements.filterNot { it.nodeId in known }.forEach { error("complexSQL", "The SQL reads node ${it.nodeId.id}, which is not an input") }
        if (internalSQL.isBlank()) error("complexSQL", "The SQL is empty")
        // The result columns are taken from the node's settings, not derived from the SQL here.
        if (node.resultFields.isEmpty()) error("resultFields", "The columns of the SQL's result are not known yet")
        val fields = declaredFields(node.resultFields)
        // Every result column is shown as new, with every input as its source.
        val preview = fields.map { FieldInfo.fromCompiledField(it, null, inputInfos.map(InputInfo::nodeId), FieldModificationStatus.Added) }
        val compiled = CompiledSQL(internalSQL, replacements.map { CompiledSQLReplacements(it.nodeId, it.nodeSystemName, it.systemToHuman) })
        return DeclaredNativeSQLNode(node, info(fields, preview), compiled)
    }

    private fun subflow(node: SubflowNode): CompiledNode {
        // Null when the subflow cannot be read, or when it is already being compiled higher up the
        // chain of subflows, which stops cycles.
        val subgraph = scope.compileSubflow(node)
        // There must be exactly one subflow destination; with none or several, the node provides
        // no columns.
        val output = subgraph?.orderedNodes?.filterIsInstance<DeclaredSubflowDestinationNode>()?.singleOrNull()
        // Only the first failing case is reported.
        when {
            subgraph == null -> error("subflowId", "Flow ${node.subflowId.id} cannot be read")
            output == null -> error("subflowId", "Flow ${node.subflowId.id} must have one subflow destination node")
            subgraph.highlighters.errorMessages.isNotEmpty() -> error("subflowId", "Flow ${node.subflowId.id} has errors")
        }
        val fields = output?.providedFields.orEmpty()
        // The subflow's result is held in the internal embedded Postgres database, in a table
        // named "subflow_" plus this node's id unless a name is set.
        val inTable = DatabaseDataSource(
            connection = Connection(ConnectorId.internalEmbeddedDb, ConnectorType.Postgres),
            tableName = node.inTableName ?: "subflow_${node.id.id}",
        )
        val preview = fields.map { FieldInfo.fromCompiledField(it, it.name, listOfNotNull(output?.id), FieldModificationStatus.Unaltered) }
        // Links the subflow's destination back to this node after it is built.
        return DeclaredSubflowNode(node, info(fields, preview), subgraph, inTable, fields).also { output?.subflowNode = it }
    }

    private fun destination(node: DestinationNode): CompiledNode {
        // File destinations only need a file name, and pass the input through.
        if (!node.connection.isDatabase) {
            if (node.destinationFile.isBlank()) error("destinationFile", "No file name is given")
            return DeclaredFileDestinationNode(node, passThrough())
        }
        if (node.destinationTableName.isBlank()) error("destinationTableName", "No table name is given")
        val target = declaredFields(node.targetFields)
        // When the target's columns are known and the table is not being created, each input
        // column must match a target column by name, ignoring case.
        if (target.isNotEmpty() && node.materializationOption != MaterializationOption.CREATE) {
            inputFields.filterNot { field -> target.any { it.name.equals(field.name, ignoreCase = true) } }
                .forEach { error("targetFields", "Column '${it.name}' is not in the table ${node.destinationTableName}") }
        }
        val dataSource = DatabaseDataSource(
            connection = node.connection,
            catalogName = node.destinationCatalogName,
            schemaName = node.destinationSchemaName.orEmpty(),
            tableName = node.destinationTableName,
            type = node.materializationKind,
        )
        // A destination passes its input's columns and orders through unchanged.
        return DeclaredDatabaseDestinationNode(node, passThrough(), dataSource, target)
    }
}

/** The type a column of a database table is read as: its declared type, else the type its values show, else text. */
internal fun databaseFieldType(dataType: String, guessed: FieldType?): FieldType =
    FieldTypeUtils.guessPrimitiveType(dataType) ?: guessed ?: PrimitiveType.default

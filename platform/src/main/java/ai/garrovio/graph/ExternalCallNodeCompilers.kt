package ai.garrovio.graph

import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.introspection.field.FieldModificationStatus
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.expressions.declared.DeclaredJsonPathExpression
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.DeclaredPromptExpression
import ai.garrovio.graph.declared.rowColumns
import ai.garrovio.graph.declared.nodes.CompiledUnnestField
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.APITableNode
import ai.garrovio.graph.nodes.EnrichmentNode
import ai.garrovio.graph.nodes.ExternalAPIInfo
import ai.garrovio.graph.nodes.ExternalAPINode
import ai.garrovio.graph.nodes.MagicColumnNode
import ai.garrovio.graph.nodes.MagicTransformNode
import ai.garrovio.graph.nodes.UnnestFieldDeclaration
import ai.garrovio.graph.nodes.base.EnrichmentProvidingNode
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId

/** A `{column}` of an API request: braces around a name that is not JSON (no quotes, colons or braces inside). */
private val requestPlaceholder = Regex("\\{([^{}\":]+)}")

/** The columns of [fields] that `{name}`s of [texts] name; other braces are text. */
internal fun requestColumns(texts: List<String>, fields: List<CompiledField>): List<CompiledField> =
    texts.flatMap { text -> requestPlaceholder.findAll(text).map { it.groupValues[1].trim() }.toList() }
        .mapNotNull { name -> fields.firstOrNull { it.name == name } }
        .distinctBy { it.name }

/** The prompt of a magic transform node, kept for the design run to resolve against the columns of all its inputs. */
internal fun NodeCompiler.magicTransformPrompt(node: MagicTransformNode) {
    val columns = inputs.filterNotNull().flatMap { it.providedFields }
    scope.promptContext(node, "prompt", columns)
}

internal fun NodeCompiler.magicColumn(node: MagicColumnNode): CompiledNode {
    // The prompt is compiled before the empty check, so its context is registered and an empty
    // prompt reports both its own error and any compile errors.
    val compiled = scope.promptContext(node, "prompt", inputFields).compileExpressionWithColumns(node.prompt.expression)
    if (node.prompt.expression.isBlank()) error("prompt", "The prompt is empty")
    compiled.errors.forEach { error("prompt", it) }
    val targetType = if (node.manualFieldsUsed()) node.manualFieldsToObjectType() else node.targetType
    val outputField = CompiledField(node.outputColumnName.ifBlank { "AI result" }, targetType)
    // With no unnest fields declared and an object target type, each top-level field is unnested
    // under its own name. Field "city" reads $.city, and field "first name" reads $['first name'].
    val declaredUnnest = node.unnestFields.ifEmpty {
        (targetType as? ObjectType)?.fields.orEmpty().map { UnnestFieldDeclaration(it.name, jsonPathOf(it.name), it.type) }
    }
    val unnest = unnestFields(declaredUnnest)
    val (provided, preview) = if (unnest.isEmpty()) {
        if (inputFields.any { it.name == outputField.name }) error("outputColumnName", "Column '${outputField.name}' already exists")
        (inputFields + outputField) to (unaltered(inputFields) + added(outputField))
    } else {
        // Once fields are unnested, the raw answer column is kept only with saveRawResponse.
        withUnnestedFields(listOfNotNull(outputField.takeIf { node.saveRawResponse }), unnest, node.mergeExistingColumns, null)
    }
    return DeclaredMagicColumnNode(node, info(provided, preview), DeclaredPromptExpression(node.prompt.expression, compiled.columns), outputField, unnest)
}

internal fun NodeCompiler.enrichment(node: EnrichmentNode): CompiledNode {
    val found = enrichmentQuery(node)
    val query = found?.second ?: EnrichmentProviderQuery.missing(node.enrichmentProvider.queryId)
    // Without a provider and query, the key is empty, there are no parameters, and no further
    // errors are added.
    val apiKey = found?.let { apiKey(node, it.first) }.orEmpty()
    val parameters = found?.let { queryParameters(node, query, perRowSource = node.inputNode.nodeId) }.orEmpty()
    val outputField = CompiledField(node.outputColumnName.ifBlank { "Enrichment" }, ObjectType())
    val statusField = node.statusColumnName?.takeIf { it.isNotBlank() }?.let { CompiledField(it, PrimitiveType.String) }
    // A blank filterBy gives a String field with an empty name instead of a column lookup.
    val filterBy = node.filterBy.takeIf { it.isNotBlank() }?.let { column("filterBy", it) } ?: CompiledField("", PrimitiveType.String)
    val unnest = if (found == null) emptyList() else unnestFields(node.unnestFields.ifEmpty { query.outputFields(entryPrefix = true) })
    val (provided, preview) = if (found == null) {
        // A node whose query cannot be found passes its input columns through unchanged.
        inputFields to unaltered(inputFields)
    } else {
        withUnnestedFields(
            listOfNotNull(outputField.takeIf { node.saveRawResponse }, statusField), unnest, node.mergeExistingColumns, node.statusColumnName,
        )
    }
    return DeclaredEnrichmentNode(
        node, info(provided, preview), query, apiKey, externalApiInfo(found), parameters,
        parameters.rowColumns(), outputField, unnest, filterBy, statusField,
    )
}

internal fun NodeCompiler.apiSearch(node: APISearchNode): CompiledNode {
    val found = enrichmentQuery(node)
    val query = found?.second ?: EnrichmentProviderQuery.missing(node.enrichmentProvider.queryId)
    val apiKey = found?.let { apiKey(node, it.first) }.orEmpty()
    // A search has no per-row source, so a parameter column is read only when it names its source
    // node.
    val parameters = found?.let { queryParameters(node, query, perRowSource = null) }.orEmpty()
    if (node.maxRowsPerSearch <= 0) error("maxRowsPerSearch", "A search must give at least one row")
    val unnest = if (found == null) emptyList() else unnestFields(node.unnestFields.ifEmpty { query.outputFields(entryPrefix = false) })
    // The raw response is forced when nothing is unnested, so the node always gives at least one
    // column.
    val saveRawResponse = node.saveRawResponse || unnest.isEmpty()
    val outputField = CompiledField("Response", ObjectType())
    val statusField = node.statusColumnName?.takeIf { it.isNotBlank() }?.let { CompiledField(it, PrimitiveType.String) }
    // The node gives only its own columns and passes on none of the input's.
    val provided = listOfNotNull(outputField.takeIf { saveRawResponse }) + unnest.map { it.field } + listOfNotNull(statusField)
    provided.groupBy { it.name }.filterValues { it.size > 1 }.keys.forEach { error("unnestFields", "Column '$it' is given twice") }
    val sources = inputs.filterNotNull().map { it.id }
    val preview = provided.map { FieldInfo.fromCompiledField(it, null, sources, FieldModificationStatus.Added) }
    return DeclaredAPISearchNode(
        node, info(provided, preview), query, apiKey, externalApiInfo(found), parameters,
        parameters.rowColumns(), outputField, unnest, statusField, saveRawResponse,
    )
}

internal fun NodeCompiler.externalApi(node: ExternalAPINode): CompiledNode {
    val request = node.apiRequest
    if (request.url.isBlank()) error("apiRequest", "No URL is given")
    // Placeholders are sought in the URL, body and header values, not header names. A name
    // matching no input column is ignored.
    val used = requestColumns(listOf(request.url, request.body.orEmpty()) + request.headers.values, inputFields)
    val outputField = CompiledField(node.outputColumnName.ifBlank { "Response" }, node.outputType)
    if (inputFields.any { it.name == outputField.name }) error("outputColumnName", "Column '${outputField.name}' already exists")
    val provided = inputFields + outputField
    return DeclaredExternalAPINode(node, info(provided, unaltered(inputFields) + added(outputField)), ExternalAPIInfo(request), used, outputField)
}

internal fun NodeCompiler.apiTable(node: APITableNode): CompiledNode {
    if (node.apiRequest.url.isBlank()) error("apiRequest", "No URL is given")
    // A blank path selects the whole response.
    val path = DeclaredJsonPathExpression.compile(node.selectedArrayPath.ifBlank { "$" })
    path.errors.forEach { error("selectedArrayPath", it) }
    val selectedType = node.selectedArrayType ?: node.responseType
    // When the selected value is an array, the column has its element type, or the default
    // primitive when that is unknown.
    val rowType = if (selectedType is ArrayType) selectedType.elementType ?: PrimitiveType.default else selectedType
    val name = node.outputColumnName.ifBlank { "Value" }
    val field = CompiledField(name, rowType)
    val preview = listOf(FieldInfo.fromCompiledField(field, name, emptyList(), FieldModificationStatus.Unaltered))
    return DeclaredAPITableNode(
        node, info(listOf(field), preview), ExternalAPIInfo(node.apiRequest), CompiledField(name, node.responseType), path, selectedType,
    )
}

/** `$.name`, or `$['name']` for a name that is not a plain word. */
private fun jsonPathOf(name: String): String =
    if (name.matches(Regex("[A-Za-z_][A-Za-z0-9_]*"))) "$.$name" else "$['" + name.replace("'", "\\'") + "']"

/** The query's output values as fields to unnest; with [entryPrefix], their paths start at the answer's entry path. */
private fun EnrichmentProviderQuery.outputFields(entryPrefix: Boolean): List<UnnestFieldDeclaration> {
    // The entry path's trailing dot is dropped, and the property's leading $ is replaced by that
    // prefix. Entry path "$.data." with property "$.name" gives "$.data.name". An entry path of
    // "$" or none leaves "$.name" as it is.
    val prefix = if (entryPrefix) outputPropertiesEntryPath?.path?.trim()?.removeSuffix(".").orEmpty() else ""
    return outputProperties.map { property ->
        val path = property.path.trim()
        val fullPath = if (prefix.isEmpty() || prefix == "$") path else prefix + path.removePrefix("$")
        UnnestFieldDeclaration(property.name, fullPath, property.fieldType)
    }
}

private fun NodeCompiler.unnestFields(declared: List<UnnestFieldDeclaration>): List<CompiledUnnestField> {
    // Duplicates are reported, and every field is still compiled so each path error is listed too.
    declared.groupBy { it.name }.filterValues { it.size > 1 }.keys.forEach { error("unnestFields", "Column '$it' is unnested twice") }
    return declared.map { field ->
        val path = DeclaredJsonPathExpression.compile(field.path)
        path.errors.forEach { error("unnestFields", "${field.name}: $it") }
        CompiledUnnestField(CompiledField(field.name, field.type), path)
    }
}

/**
 * The input's columns followed by [extra] (the answer, the status) and the unnested fields. With [merge],
 * an unnested field of an input column's name takes that column's place; otherwise it is an error, as is
 * an [extra] column of an input column's name ([statusName] is the status column's setting).
 */
private fun NodeCompiler.withUnnestedFields(
    extra: List<CompiledField>,
    unnest: List<CompiledUnnestField>,
    merge: Boolean,
    statusName: String?,
): Pair<List<CompiledField>, List<FieldInfo>> {
    val inputNames = inputFields.mapTo(HashSet()) { it.name }
    val replacing = unnest.filter { it.field.name in inputNames }.associateBy { it.field.name }
    if (!merge) replacing.keys.forEach { error("unnestFields", "Column '$it' already exists") }
    extra.filter { it.name in inputNames }.forEach {
        error(if (it.name == statusName) "statusColumnName" else "outputColumnName", "Column '${it.name}' already exists")
    }
    val replaced = if (merge) replacing else emptyMap()
    // A merged field takes the input column's id, keeping that column's place and identity.
    val parent = inputFields.map { field -> replaced[field.name]?.field?.copy(id = field.id) ?: field }
    // Merged fields are left out here because they already replace a column. Extra columns are
    // never merged.
    val newFields = extra + unnest.filterNot { merge && it.field.name in inputNames }.map { it.field }
    // Clashes with input columns were reported above. This catches names repeated among the new
    // columns themselves.
    newFields.groupBy { it.name }.filterValues { it.size > 1 }.keys.forEach {
        error(if (it == statusName) "statusColumnName" else "unnestFields", "Column '$it' is given twice")
    }
    val preview = parent.map { field ->
        if (field.name in replaced) FieldInfo.fromCompiledField(field, field.name, listOfNotNull(inputs.singleOrNull()?.id), FieldModificationStatus.Changed)
        else unaltered(listOf(field)).single()
    } + newFields.map { added(it) }
    return (parent + newFields) to preview
}

/** The provider and query a node calls, or null (the problem reported) when they cannot be found. */
private fun NodeCompiler.enrichmentQuery(node: EnrichmentProvidingNode): Pair<EnrichmentProvider, EnrichmentProviderQuery>? {
    val compiler = scope.enrichmentCompiler
    val reference = node.enrichmentProvider
    if (compiler == null) {
        error("enrichmentProvider", "Enrichment providers are not available here")
        return null
    }
    val provider = compiler.findProvider(reference.id)
    val query = provider?.query(reference.queryId)
    when {
        provider == null -> error("enrichmentProvider", "Enrichment provider '${reference.id.id}' is not known")
        query == null -> error("enrichmentProvider", "Enrichment provider ${provider.name} has no query '${reference.queryId.id}'")
    }
    // A missing provider yields only the provider error. The query error is reported only for a
    // known provider.
    return if (provider != null && query != null) provider to query else null
}

private fun NodeCompiler.apiKey(node: EnrichmentProvidingNode, provider: EnrichmentProvider): String {
    val key = scope.enrichmentCompiler?.apiKey(provider.id, node.apiKey.id)
    if (key == null) error("apiKey", "No API key of ${provider.name} is set up for this node")
    return key.orEmpty()
}

private fun NodeCompiler.externalApiInfo(found: Pair<EnrichmentProvider, EnrichmentProviderQuery>?): ExternalAPIInfo =
    ExternalAPIInfo(
        found?.let { (provider, query) -> scope.enrichmentCompiler?.apiRequest(provider, query) } ?: ExternalApiRequest(url = ""),
    )

/**
 * The query's parameters as [node] sets them: from a column of one of its inputs, or values it sets (the
 * parameter's static value when it sets none). With [perRowSource], a column must be one of that input,
 * the node's only input.
 */
private fun NodeCompiler.queryParameters(
    node: EnrichmentProvidingNode,
    query: EnrichmentProviderQuery,
    perRowSource: NodeId?,
): List<DeclaredEnrichmentQueryParameter> {
    // The index lookups below rely on inputNodeIds and inputs being in the same order. this.node
    // is the node being compiled, not the node parameter.
    val inputIds = this.node.inputNodeIds()
    // Parameters the query does not have are reported and otherwise ignored.
    node.queryParameters.filter { declared -> query.queryParameters.none { it.id == declared.parameterId } }
        .forEach { error("queryParameters", "The query has no parameter '${it.parameterId}'") }
    return query.queryParameters.map { parameter ->
        val declared = node.queryParameters.firstOrNull { it.parameterId == parameter.id }
        val columnName = declared?.column?.takeIf { it.isNotBlank() }
        // A parameter's own source wins. With no source and no perRowSource, the column setting is
        // ignored and values are used instead.
        val sourceId = declared?.sourceNodeId ?: perRowSource
        if (columnName != null && sourceId != null) {
            // The wrong source is reported but still compiled.
            if (perRowSource != null && sourceId != perRowSource) {
                error("queryParameters", "Parameter ${parameter.name} reads node ${sourceId.id}, which is not the node's input")
            }
            // A source that is not among the inputs leaves the column null.
            val source = inputIds.indexOf(sourceId).takeIf { it >= 0 }?.let { inputs.getOrNull(it) }
            val column = source?.let { column("queryParameters", columnName, it.providedFields) }
            DeclaredEnrichmentQueryParameter(parameter, CompiledNodeReferenceBase(sourceId, source?.hashId ?: HashId("")), column, null)
        } else {
            // Empty declared values count as unset and fall back to the parameter's static value.
            val values = declared?.values?.takeIf { it.isNotEmpty() } ?: parameter.staticValue?.let { listOf(it) }
            // An optional parameter may stay without values.
            if (values == null && parameter.required) error("queryParameters", "Parameter ${parameter.name} is not set")
            DeclaredEnrichmentQueryParameter(parameter, null, null, values)
        }
    }
}

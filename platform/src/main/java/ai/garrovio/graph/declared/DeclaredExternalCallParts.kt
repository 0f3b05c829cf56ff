package ai.garrovio.graph.declared

import ai.garrovio.core.graph.node.compiled.CompiledNodeReferenceBase
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.types.graph.field.CompiledField

/**
 * A parameter of an enrichment query as a node sets it: the column [parameterColumn] of the node
 * [parameterSource], or the values [parameterValues] set once.
 */
data class DeclaredEnrichmentQueryParameter(
    val parameter: EnrichmentProviderQueryFilter,
    val parameterSource: CompiledNodeReferenceBase?,
    val parameterColumn: CompiledField?,
    val parameterValues: List<Any?>?,
) {
    /** Whether the node sets the value itself rather than taking it from a column. */
    val isManual: Boolean get() = parameterSource == null || parameterColumn == null
}

/** The columns whose values the rows' calls send, each once: parameters read row by row from a column. */
fun List<DeclaredEnrichmentQueryParameter>.rowColumns(): List<CompiledField> =
    filterNot { it.isManual || it.parameter.isValueStatic }.mapNotNull { it.parameterColumn }.distinctBy { it.name }

/** An AI prompt checked: its text with `{column}`s ([rawExpression]) and the input columns it names ([usedFields]). */
data class DeclaredPromptExpression(
    val rawExpression: String,
    val usedFields: List<CompiledField>,
)

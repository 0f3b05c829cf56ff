/*
 * Builds the path and body parameter values for an enrichment API call from the parameters that
 * are static-valued or manual. A parameter with both a source and a column takes its values from
 * the supplied column map, and any other parameter uses its own declared values. Parameters that
 * end up with null or empty values are skipped. Each collected name is then mapped through
 * mapParameterName before both maps go into the bundle.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.external.calls.request.processor.ApiCallQueryParametersProcessor
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.types.identifiers.NodeColumnKey
import kotlinx.serialization.json.JsonElement

object EnrichmentQueryColumnsParametersProcessor {

    fun getEnrichmentApiParametersBundleByColumns(
        queryParameters: List<DeclaredEnrichmentQueryParameter>,
        columns: Map<NodeColumnKey, List<Any?>?>
    ): EnrichmentApiParametersBundleImpl {
        val pathParameters = mutableMapOf<String, JsonElement>()
        val bodyParameters = mutableMapOf<String, JsonElement>()

        // A non-manual parameter passes this filter only when its value is static.
        val staticParameters = queryParameters
            .filter { it.parameter.isValueStatic || it.isManual }

        staticParameters.forEach {
            val (parameter, parameterSource, parameterColumn, parameterValues) = it
            // Both source and column are needed to read from columns, and otherwise the declared
            // values are used.
            val values = if (parameterSource != null && parameterColumn != null) {
                // A missing key or a null list gives null, which is then skipped below.
                columns[NodeColumnKey(parameterSource.referenceId, parameterColumn.name)]
            } else parameterValues
            if (!values.isNullOrEmpty()) {
                ApiCallQueryParametersProcessor.fillParameterMap(
                    values,
                    parameter,
                    pathParameters,
                    bodyParameters
                )
            }
        }

        // If two entries map to the same name, toMap keeps the later one.
        val closedPathParameters = pathParameters.entries.map {
            ApiCallQueryParametersProcessor.mapParameterName(it)
        }.toMap()

        val closedBodyParameters = bodyParameters.entries.map {
            ApiCallQueryParametersProcessor.mapParameterName(it)
        }.toMap()

        return EnrichmentApiParametersBundleImpl(
            requestPathParametersValues = closedPathParameters,
            requestBodyParametersValues = closedBodyParameters
        )
    }
}

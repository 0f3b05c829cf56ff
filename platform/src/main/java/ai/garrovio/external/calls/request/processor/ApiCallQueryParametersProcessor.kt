package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.parameter.ParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.ParameterValueType
import ai.garrovio.graph.nodes.dictionary.filterValueIsEmpty
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** The parameter values of an enrichment request, by request name: those of the URL and those of the body. */
data class EnrichmentApiParametersBundleImpl(
    val requestPathParametersValues: Map<String, JsonElement>,
    val requestBodyParametersValues: Map<String, JsonElement>,
)

/**
 * Turns values of a node's columns or settings into the parameters of enrichment requests. The maps
 * filled hold a parameter by its request name, or by `name[]` for a parameter taking several values
 * (an array of them) until [mapParameterName] gives it its name.
 */
object ApiCallQueryParametersProcessor {
    private const val LIST_SUFFIX = "[]"

    /**
     * Puts [values] (empty ones left out) for [parameter] in [pathParameters] or [bodyParameters], as its
     * placement says: each one for a parameter taking several values, else joined into one value.
     */
    fun fillParameterMap(
        values: List<Any?>,
        parameter: EnrichmentProviderQueryFilter,
        pathParameters: MutableMap<String, JsonElement>,
        bodyParameters: MutableMap<String, JsonElement>,
    ) {
        val present = values.filterNot { it.filterValueIsEmpty() }
        if (present.isEmpty()) return
        val target = if (parameter.placement == ParameterPlacement.BODY) bodyParameters else pathParameters
        if (parameter.multiple) {
            val key = parameter.requestName + LIST_SUFFIX
            val previous = (target[key] as? JsonArray).orEmpty()
            target[key] = JsonArray(previous + present.map { toJson(it, parameter.type) })
        } else {
            target[parameter.requestName] = present.singleOrNull()?.let { toJson(it, parameter.type) }
                ?: JsonPrimitive(evaluateValue(parameter, present))
        }
    }

    /** The parameter's request name and value: a list parameter loses its `[]`. */
    fun mapParameterName(entry: Map.Entry<String, JsonElement>): Pair<String, JsonElement> =
        entry.key.removeSuffix(LIST_SUFFIX) to entry.value

    /** [dataList] (empty values left out) as one value of [initialParameter]: joined by its separator. */
    fun evaluateValue(initialParameter: EnrichmentProviderQueryFilter, dataList: List<Any?>): String =
        dataList.filterNot { it.filterValueIsEmpty() }
            .joinToString(initialParameter.parameterBuildOptions.separator) { it.toString().trim() }

    private fun toJson(value: Any?, type: ParameterValueType): JsonElement {
        val text = value.toString().trim()
        return when (type) {
            ParameterValueType.STRING -> JsonPrimitive(text)
            ParameterValueType.NUMBER -> (value as? Number)?.let { JsonPrimitive(it) }
                ?: text.toLongOrNull()?.let { JsonPrimitive(it) } ?: text.toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(text)
            ParameterValueType.BOOLEAN -> (value as? Boolean)?.let { JsonPrimitive(it) }
                ?: text.toBooleanStrictOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(text)
        }
    }
}

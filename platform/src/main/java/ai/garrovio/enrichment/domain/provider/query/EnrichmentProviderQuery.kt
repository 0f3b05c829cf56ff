package ai.garrovio.enrichment.domain.provider.query

import ai.garrovio.enrichment.domain.provider.EnrichmentJsonPathExpression
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.MainRoot
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A value a query's answer holds: the column [name] it is read into, at [path] of the answer's entry, as [type] (a primitive type's name). */
@Serializable
data class EnrichmentOutputProperty(
    val name: String,
    val path: String,
    val type: String = "String",
    val description: String = "",
) {
    val fieldType: FieldType
        get() = PrimitiveType.entries.firstOrNull { it.toString().equals(type, ignoreCase = true) } ?: PrimitiveType.default
}

/**
 * A script that transforms a query's body, URL parameters or answer: JavaScript defining
 * `function transform(value)`, given [inlineScript] or kept in the file [filename] of the provider's
 * folder [directories] ([path] is the same relative to the provider's folder).
 */
@Serializable
data class EnrichmentTransformerScript(
    val inlineScript: String? = null,
    val directories: List<String> = emptyList(),
    val filename: String = "",
) {
    val path: String get() = (directories + filename).joinToString("/")

    fun isFile(): Boolean = inlineScript == null && filename.isNotEmpty()
}

/**
 * A call an enrichment provider offers: [method] on the provider's URL followed by [path], with its
 * [queryParameters]; the values of its answer are at [outputPropertiesEntryPath] (the whole answer when
 * null), each of [outputProperties] read from there. A search query's page size goes in [limitParameter].
 * [providerId] is the provider's, set when the provider is registered; [exists] is false for the query
 * put in place of one that is not found.
 */
@Serializable
data class EnrichmentProviderQuery(
    val id: EnrichmentProviderQueryId,
    val name: String = id.id,
    val description: String = "",
    val method: String = "GET",
    val path: String = "",
    val queryParameters: List<EnrichmentProviderQueryFilter> = emptyList(),
    val outputPropertiesEntryPath: EnrichmentJsonPathExpression? = null,
    val outputProperties: List<EnrichmentOutputProperty> = emptyList(),
    val limitParameter: String? = null,
    val bodyTransformerScript: EnrichmentTransformerScript? = null,
    val pathTransformerScript: EnrichmentTransformerScript? = null,
    val responseBodyTransformerScript: EnrichmentTransformerScript? = null,
    val providerId: EnrichmentProviderId? = null,
    @Transient val exists: Boolean = true,
) {
    fun scriptPresent(): Boolean =
        bodyTransformerScript != null || pathTransformerScript != null || responseBodyTransformerScript != null

    /** Where the entries of the answer are: the entry path, else the whole answer. */
    fun rootJsonPath(): JsonPath = outputPropertiesEntryPath?.jsonPath?.let { it as? MainRoot ?: MainRoot(it) } ?: MainRoot.empty

    companion object {
        /** What stands for the query [id] when it is not found. */
        fun missing(id: EnrichmentProviderQueryId) = EnrichmentProviderQuery(id, exists = false)
    }
}

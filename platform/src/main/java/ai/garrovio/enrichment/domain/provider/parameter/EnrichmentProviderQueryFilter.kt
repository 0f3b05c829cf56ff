package ai.garrovio.enrichment.domain.provider.parameter

import kotlinx.serialization.Serializable

/** Where a query sends a parameter: in the URL (in its `{name}` placeholder, else in the query string) or in the JSON body. */
@Serializable
enum class ParameterPlacement { URL, BODY }

/** The JSON type a parameter's values are sent as. */
@Serializable
enum class ParameterValueType { STRING, NUMBER, BOOLEAN }

/** How several values make one parameter value: joined by [separator], between [prefix] and [suffix]. */
@Serializable
data class ParameterBuildOptions(
    val prefix: String = "",
    val suffix: String = "",
    val separator: String = ",",
)

/** Where a parameter's possible values are kept when they are many: the file [fileId], among the global files or the provider's own. */
@Serializable
data class PossibleValuesConfig(
    val useFile: Boolean = false,
    val fileId: String? = null,
    val useGlobal: Boolean = false,
)

/** The content of a file of possible values. */
@Serializable
data class PossibleValuesHolder(
    val possibleValues: List<String> = emptyList(),
)

/**
 * A parameter of an enrichment query, sent as [requestName] where [placement] says. A parameter with
 * [isValueStatic] always sends [staticValue] (or the values the node sets for every row); the others take
 * their value from a column, row by row. An API search joins up to [chunkSize] values of a column into one
 * search ([parameterBuildOptions]). [possibleValues] are the values the user picks from.
 */
@Serializable
data class EnrichmentProviderQueryFilter(
    val id: String,
    val name: String = id,
    val description: String = "",
    val requestName: String = id,
    val placement: ParameterPlacement = ParameterPlacement.URL,
    val type: ParameterValueType = ParameterValueType.STRING,
    val multiple: Boolean = false,
    val required: Boolean = false,
    val isValueStatic: Boolean = false,
    val staticValue: String? = null,
    val chunkSize: Int? = null,
    val parameterBuildOptions: ParameterBuildOptions = ParameterBuildOptions(),
    val possibleValuesConfig: PossibleValuesConfig = PossibleValuesConfig(),
    val possibleValues: List<String> = emptyList(),
)

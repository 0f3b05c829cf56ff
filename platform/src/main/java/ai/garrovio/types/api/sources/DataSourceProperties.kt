package ai.garrovio.types.api.sources

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a file source was read, as the schemas of older exports keep it. */
@Serializable
sealed interface DataSourceProperties

/** No reading settings were kept. */
@Serializable
@SerialName("empty")
data object EmptyDataSourceProperties : DataSourceProperties

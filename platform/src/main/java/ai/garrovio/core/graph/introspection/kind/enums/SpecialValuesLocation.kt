package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** Where a sort puts the empty (null) values. */
@Serializable
enum class SpecialValuesLocation { FIRST, LAST }

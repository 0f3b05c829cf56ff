package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** The direction of a sort; its name is the SQL keyword. */
@Serializable
enum class SortKind { ASC, DESC }

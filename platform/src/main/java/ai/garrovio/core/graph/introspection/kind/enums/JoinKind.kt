package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** The kind of a SQL join. */
@Serializable
enum class JoinKind { INNER, LEFT, RIGHT, FULL, CROSS }

package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** Where the frame of a window function starts. */
@Serializable
enum class StartingRowsKind { ALL_PRECEDING, PRECEDING, CURRENT_ROW, FOLLOWING }

/** Where the frame of a window function ends. */
@Serializable
enum class EndingRowsKind { PRECEDING, CURRENT_ROW, FOLLOWING, ALL_FOLLOWING }

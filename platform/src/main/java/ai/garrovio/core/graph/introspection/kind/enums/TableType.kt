package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** How a relation is stored in a database. */
@Serializable
enum class TableType { TABLE, VIEW }

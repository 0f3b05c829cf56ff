package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** Whether a function needs a column to work on. */
@Serializable
enum class ArgumentRequirement { NoArgumentRequired, OneArgumentRequired }

/** The functions of the window node; the name is the SQL function. */
@Serializable
enum class WindowFunctionKind(val argumentRequirement: ArgumentRequirement) {
    ROW_NUMBER(ArgumentRequirement.NoArgumentRequired),
    SUM(ArgumentRequirement.OneArgumentRequired),
    AVG(ArgumentRequirement.OneArgumentRequired),
    MIN(ArgumentRequirement.OneArgumentRequired),
    MAX(ArgumentRequirement.OneArgumentRequired),
    COUNT(ArgumentRequirement.OneArgumentRequired),
}

/** What a filter node does with the rows that do not pass. */
@Serializable
enum class FilterMode { DoNothing, RemoveFiltered }

/** How a destination node writes to a table that already exists. */
@Serializable
enum class MaterializationOption(val humanName: String) {
    CREATE("create"),
    APPEND("append"),
    INCREMENTAL_UPDATE("incremental update"),
}

/** The file kinds a node can write, by file extension. */
@Serializable
enum class ExtensionType { CSV, XLSX, XLS }

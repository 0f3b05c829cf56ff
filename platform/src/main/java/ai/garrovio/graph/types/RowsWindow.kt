package ai.garrovio.graph.types

import ai.garrovio.core.graph.introspection.kind.enums.EndingRowsKind
import ai.garrovio.core.graph.introspection.kind.enums.StartingRowsKind
import kotlinx.serialization.Serializable

/** The frame of a window function: `ROWS BETWEEN <start> AND <end>`, counts used by PRECEDING and FOLLOWING. */
@Serializable
data class RowsWindow(
    val startingRowsKind: StartingRowsKind = StartingRowsKind.ALL_PRECEDING,
    val numberOfStartingRows: Int = 0,
    val endingRowsKind: EndingRowsKind = EndingRowsKind.CURRENT_ROW,
    val numberOfEndingRows: Int = 0,
)

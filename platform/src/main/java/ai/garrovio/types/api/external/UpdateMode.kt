package ai.garrovio.types.api.external

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which rows of a node the external calls (API, enrichment, AI) are made for. */
@Serializable
sealed interface UpdateMode

/** Every row. */
@Serializable
@SerialName("AllAtOnce")
data object AllAtOnce : UpdateMode

/** No row: only the node's meta (its columns) is refreshed. */
@Serializable
@SerialName("MetaOnly")
data object MetaOnly : UpdateMode

/** The first [rowsAmount] rows, to preview the result. */
@Serializable
@SerialName("PreviewRows")
data class PreviewRows(val rowsAmount: Int) : UpdateMode

/** The next [rowsAmount] rows after those already done. */
@Serializable
@SerialName("NextSeveralRows")
data class NextSeveralRows(val rowsAmount: Int) : UpdateMode

package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** The character a number uses before its decimals. */
@Serializable
enum class DecimalSeparator(val symbol: Char) { PERIOD('.'), COMMA(',') }

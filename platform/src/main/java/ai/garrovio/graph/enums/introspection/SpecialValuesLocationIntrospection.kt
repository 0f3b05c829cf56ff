package ai.garrovio.graph.enums.introspection

import ai.garrovio.core.graph.introspection.kind.enums.SpecialValuesLocation

/** The choices a sort offers for its empty values. */
object SpecialValuesLocationIntrospection {
    val defaultValue: SpecialValuesLocation = SpecialValuesLocation.LAST
}

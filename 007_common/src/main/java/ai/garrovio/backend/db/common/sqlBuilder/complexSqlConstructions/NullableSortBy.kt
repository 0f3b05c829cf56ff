/*
 * Holds one sort key: the expression, its direction (ascending by default), and where special
 * values go, defaulting to the introspection default.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.introspection.kind.enums.SpecialValuesLocation
import ai.garrovio.graph.enums.introspection.SpecialValuesLocationIntrospection

data class NullableSortBy(val column: Expression, val sortOrder: SortKind = SortKind.ASC, val nullOrder: SpecialValuesLocation = SpecialValuesLocationIntrospection.defaultValue)

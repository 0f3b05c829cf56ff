package ai.garrovio.backend.db.common.sqlBuilder

/**
 * Represents a case-when expression class that depends directly on the [value] that will be compared.
 *
 * @param value Value that will be compared in each `WHEN` clause.
 */
class CaseWhen(val value: Expression?) {
  val cases = mutableListOf<Case>()

  /**
   * Adds a case-when expression, represented by the following SQL: `CASE $value WHEN $cond THEN $result`.
   *
   * @param cond Condition that will check if [value] is equal to it.
   * @param result Value that will be returned if [cond] is met.
   */
  fun When(cond: Expression, result: Expression): CaseWhen = apply {
    cases.add(Case(cond, result))
  }

  /**
   * Returns an expression with all unmatched cases falling back to [e].
   */
  infix fun Else(e: Expression): Op = CaseWhenElse(this, e)

  private fun cmpValues(v1: Expression?, v2: Expression?) = when {
    v1 == null && v2 != null -> false
    v1 != null && v2 == null -> false
    v1 == null && v2 == null -> true
    else -> requireNotNull(v1).equalTo(v2)
  }

  fun equalsTo(other: Any?): Boolean =
    other is CaseWhen && cmpValues(value, other.value) && cases == other.cases
}

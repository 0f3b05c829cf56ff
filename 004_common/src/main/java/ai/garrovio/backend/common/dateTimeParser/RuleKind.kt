package ai.garrovio.backend.common.dateTimeParser

/**
 * Lists the three kinds that a Rule's kind field can take.
 */
internal enum class RuleKind {
    ruleJulian,
    ruleDOY,
    ruleMonthWeekDay,
}

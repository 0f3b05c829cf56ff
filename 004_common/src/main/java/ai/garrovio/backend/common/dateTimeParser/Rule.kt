package ai.garrovio.backend.common.dateTimeParser

/**
 * Describes a rule by its kind plus day, week, month and time fields.
 */
internal data class Rule(
    val kind: RuleKind,
    val day: Int,
    val week: Int,
    val mon: Int,
    val time: Int,
)

/*
 * Supplies the SQL Server dialect's values for the function and operator names that Namespace
 * declares, as a single shared object whose properties are fixed strings. The values are grouped
 * by kind: JSON, numeric, regular expression, string, date and time, and aggregate. Within each
 * group, most values are the property name spelled as written, so the SQL name matches the Kotlin
 * member.
 */
package ai.garrovio.backend.db.common.sqlBuilder.dialects

/**
 * Namespace holds the function names for SQL Server.
 */
object SQLServerNamespace : Namespace() {
    /**
     * Each JSON value equals its property name, so changing a name here changes the SQL text
     * without changing the member callers use.
     */
    override val json_array: String = "json_array"
    override val json_object: String = "json_object"
    override val json_extract: String = "json_extract"
    override val json_extract_structure: String = "json_extract_structure"
    override val json_array_length: String = "json_array_length"
    override val json_typeof: String = "json_typeof"

    /**
     * This numeric block repeats the property name as the value in every case except mod.
     */
    override val abs: String = "abs"
    override val exp: String = "exp"
    override val floor: String = "floor"
    override val ln: String = "ln"
    override val log: String = "log"
    /**
     * This value is the modulo operator symbol, not a function name, so writing it as a name
     * followed by parenthesized arguments would not form a valid modulo expression.
     */
    override val mod: String = "%"
    override val power: String = "power"
    override val random: String = "random"
    override val round: String = "round"
    override val sign: String = "sign"
    override val sqrt: String = "sqrt"
    override val greatest: String = "greatest"
    override val least: String = "least"
    override val pi: String = "pi"
    override val sin: String = "sin"
    override val cos: String = "cos"
    override val tan: String = "tan"
    override val cot: String = "cot"
    override val asin: String = "asin"
    override val acos: String = "acos"
    override val atan: String = "atan"
    override val atan2: String = "atan2"
    override val radians: String = "radians"
    override val degrees: String = "degrees"

    override val regexp_like: String
        get() = TODO("Not yet implemented")
    /**
     * The regular expression values equal their property names.
     */
    override val regexp_matches: String = "regexp_matches"
    override val regexp_escape: String = "regexp_escape"
    override val regexp_replace: String = "regexp_replace"
    override val regexp_split: String = "regexp_split"

    override val arrayToString: String
        get() = TODO("Not yet implemented")
    /**
     * Each string-function value repeats its property name.
     */
    override val contains: String = "contains"
    override val left: String = "left"
    override val lpad: String = "lpad"
    override val ltrim: String = "ltrim"
    override val proper: String = "proper"
    override val remove_symbols: String = "remove_symbols"
    override val repeat: String = "repeat"
    override val reverse: String = "reverse"
    override val right: String = "right"
    override val rpad: String = "rpad"
    override val rtrim: String = "rtrim"
    override val substring: String = "substring"
    override val length: String = "length"
    override val trim: String = "trim"

    /**
     * The date and time values equal their property names, apart from timediff.
     */
    override val parse_datetime: String = "parse_datetime"
    override val dateadd: String = "dateadd"
    override val datediff: String = "datediff"
    override val date_trunc: String = "date_trunc"
    override val dayname: String = "dayname"
    override val day_of_month: String = "day_of_month"
    override val day_of_week: String = "day_of_week"
    override val day_of_year: String = "day_of_year"
    override val hour: String = "hour"
    override val formatdatetime: String = "formatdatetime"
    override val makeDate: String
        get() = TODO("Not yet implemented")
    override val makeDateTime: String
        get() = TODO("Not yet implemented")
    override val makeTime: String
        get() = TODO("Not yet implemented")
    override val minute: String = "minute"
    override val month: String = "month"
    override val monthname: String = "monthname"
    override val quarter: String = "quarter"
    override val second: String = "second"
    /**
     * This is the only value in mixed case. It differs from the property name only by letter case,
     * so exact-case comparisons must use timeDiff.
     */
    override val timediff: String = "timeDiff"
    override val week: String = "week"
    override val year: String = "year"

    /**
     * The emitted name ANY_VALUE differs from the property name any and is upper case, unlike the
     * other aggregates.
     */
    override val any: String = "ANY_VALUE"
    /**
     * The remaining aggregate values repeat their property names.
     */
    override val json_agg: String = "json_agg"
    override val avg: String = "avg"
    override val count: String = "count"
    override val max: String = "max"
    override val median: String = "median"
    override val min: String = "min"
    override val mode: String = "mode"
    override val percentile: String = "percentile"
    override val stddev_samp: String = "stddev_samp"
    override val sum: String = "sum"
    override val var_samp: String = "var_samp"
}

/*
 * Maps each abstract function or keyword slot of Namespace to the name PostgreSQL SQL uses, so a
 * single expression tree can be printed with PostgreSQL spellings. Every member is a constant
 * string. Most are getters that return literals, while special_table and any are stored once at
 * initialization. The values are bare names only: argument order, casts and extra syntax such as
 * WITHIN GROUP are left to the code that uses them.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace

object PostgreSQLNamespace : Namespace() {
    /**
     * UNLOGGED tables skip write-ahead logging, which makes writes faster, but PostgreSQL empties
     * them after a crash.
     */
    override val special_table: String = "UNLOGGED"
    /**
     * pg_temp refers to the current session's own temporary schema, so objects placed there are
     * private to the connection and are dropped when the session ends.
     */
    override val temp_schema: String
        get() = "pg_temp"
    //region json
    override val json_array: String
        get() = "jsonb_build_array"
    /**
     * Both builders are jsonb variants, so the values they build are binary JSON rather than json
     * text.
     */
    override val json_object: String
        get() = "jsonb_build_object"
    override val json_extract: String
        get() = "json_extract"
    override val json_extract_structure: String
        get() = "json_extract_structure"
    override val json_array_length: String
        get() = "cardinality"
    /**
     * jsonb_typeof returns the type name as text, such as 'object', 'array' or 'number'.
     */
    override val json_typeof: String
        get() = "jsonb_typeof"
    //endregion

    //region math
    override val abs: String
        get() = "abs"
    override val exp: String
        get() = "exp"
    override val floor: String
        get() = "floor"
    override val ln: String
        get() = "ln"
    /**
     * With one argument PostgreSQL's log uses base 10, and log(b, x) takes the base first.
     */
    override val log: String
        get() = "log"
    override val mod: String
        get() = "mod"
    override val power: String
        get() = "power"
    /**
     * random() returns a double in the range [0, 1).
     */
    override val random: String
        get() = "random"
    override val round: String
        get() = "round"
    override val sign: String
        get() = "sign"
    override val sqrt: String
        get() = "sqrt"
    override val greatest: String
        get() = "greatest"
    override val least: String
        get() = "least"
    override val pi: String
        get() = "pi"
    override val sin: String
        get() = "sin"
    override val cos: String
        get() = "cos"
    override val tan: String
        get() = "tan"
    override val cot: String
        get() = "cot"
    override val asin: String
        get() = "asin"
    override val acos: String
        get() = "acos"
    override val atan: String
        get() = "atan"
    /**
     * atan2(y, x) takes y first.
     */
    override val atan2: String
        get() = "atan2"
    override val radians: String
        get() = "radians"
    override val degrees: String
        get() = "degrees"
    //endregion

    //regex
    override val regexp_like: String
        get() = TODO("Not yet implemented")
    override val regexp_matches: String
        get() = "regexp_matches"
    override val regexp_escape: String
        get() = "regexp_escape"
    override val regexp_replace: String
        get() = "regexp_replace"
    /**
     * regexp_split_to_array returns a single text[] value rather than one row per piece.
     */
    override val regexp_split: String
        get() = "regexp_split_to_array"

    //array
    override val arrayToString: String
        get() = "join_to_string"
    override val contains: String
        get() = "contains_not_implemented"

    //endregion

    //region string
    override val left: String
        get() = "left"
    override val lpad: String
        get() = "lpad"
    override val ltrim: String
        get() = "ltrim"
    /**
     * initcap upper-cases the first letter of each word and lower-cases the rest, e.g. 'hELLO
     * world' → 'Hello World'.
     */
    override val proper: String
        get() = "initcap"
    /**
     * translate deletes each character of its second argument that has no counterpart at the same
     * position in the third, e.g. translate('a-b', '-b', 'x') → 'ax'.
     */
    override val remove_symbols: String
        get() = "translate"
    override val repeat: String
        get() = "repeat"
    override val reverse: String
        get() = "reverse"
    override val right: String
        get() = "right"
    override val rpad: String
        get() = "rpad"
    override val rtrim: String
        get() = "rtrim"
    override val substring: String
        get() = "substring"
    override val length: String
        get() = "length"
    /**
     * btrim strips both ends of the string, unlike ltrim and rtrim, which strip one side each.
     */
    override val trim: String
        get() = "btrim"
    //endregion

    //region time
    override val parse_datetime: String
        get() = "to_timestamp"
    override val dateadd: String
        get() = "dateadd"
    override val datediff: String
        get() = "datediff"
    override val date_trunc: String
        get() = "date_trunc"
    override val dayname: String
        get() = "dayname"
    override val day_of_month: String
        get() = "day_of_month"
    override val day_of_week: String
        get() = "day_of_week"
    override val day_of_year: String
        get() = "day_of_year"
    override val hour: String
        get() = "hour"
    /**
     * to_char uses the same template patterns as to_timestamp, so one format string can serve both
     * parsing and formatting.
     */
    override val formatdatetime: String
        get() = "to_char"
    override val makeDate: String
        get() = "make_date"
    /**
     * make_timestamptz takes year, month, day, hour, minute, second and an optional zone, so its
     * results carry a time zone, unlike make_date and make_time.
     */
    override val makeDateTime: String
        get() = "make_timestamptz"
    override val makeTime: String
        get() = "make_time"
    override val minute: String
        get() = "minute"
    override val month: String
        get() = "month"
    override val monthname: String
        get() = "monthname"
    override val quarter: String
        get() = "quarter"
    override val second: String
        get() = "second"
    override val timediff: String
        get() = "timeDiff"
    override val week: String
        get() = "week"
    override val year: String
        get() = "year"
    //endregion

    //region aggregate functions
    override val any: String = "ANY_VALUE"

    /**
     * json_agg collects the rows of a group into one JSON array, and null inputs become JSON null
     * elements.
     */
    override val json_agg: String
        get() = "json_agg"

    override val avg: String
        get() = "avg"

    override val count: String
        get() = "count"

    override val max: String
        get() = "max"

    override val median: String
        get() = "median"

    override val min: String
        get() = "min"

    /**
     * mode is an ordered-set aggregate, written mode() WITHIN GROUP (ORDER BY x).
     */
    override val mode: String
        get() = "mode"

    /**
     * percentile_disc also needs WITHIN GROUP (ORDER BY …) and returns an actual input value:
     * percentile_disc(0.5) over 1, 2, 3, 4 gives 2.
     */
    override val percentile: String
        get() = "percentile_disc"

    /**
     * The sample variants divide by n − 1, so a group with a single row yields null.
     */
    override val stddev_samp: String
        get() = "stddev_samp"

    override val sum: String
        get() = "sum"

    override val var_samp: String
        get() = "var_samp"
    //endregion
}

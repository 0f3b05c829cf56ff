/*
 * Declares, as String properties, the names for table modifiers and for JSON, numeric, regex,
 * string, datetime and aggregate functions, which a concrete subclass fills in. Only the three
 * table-related properties carry values here, and every function property is abstract, so a
 * subclass must supply all of them before it can be instantiated.
 */
package ai.garrovio.backend.db.common.sqlBuilder.dialects

abstract class Namespace {
    /**
     * Neither open nor abstract, so every subclass returns exactly "TEMPORARY" and cannot override
     * it.
     */
    val temp_table = "TEMPORARY"
    /**
     * Open with a default, so a subclass keeps "TRANSIENT" unless it overrides this value.
     */
    open val special_table = "TRANSIENT"

    /**
     * Nullable and null unless a subclass overrides it, so any reader of this value must handle
     * the null case.
     */
    open val temp_schema: String? = null

    // json functions
    abstract val json_array: String
    abstract val json_object: String
    abstract val json_extract: String
    abstract val json_extract_structure: String
    abstract val json_array_length: String
    abstract val json_typeof: String

    // number functions

    abstract val abs: String
    abstract val exp: String
    abstract val floor: String
    abstract val ln: String
    abstract val log: String
    abstract val mod: String
    abstract val power: String
    abstract val random: String
    abstract val round: String
    abstract val sign: String
    abstract val sqrt: String

    abstract val greatest: String
    abstract val least: String

    abstract val pi: String
    abstract val sin: String
    abstract val cos: String
    abstract val tan: String
    abstract val cot: String
    abstract val asin: String
    abstract val acos: String
    abstract val atan: String
    abstract val atan2: String
    abstract val radians: String
    abstract val degrees: String

    // regex functions

    abstract val regexp_like: String
    abstract val regexp_matches: String
    abstract val regexp_escape: String
    abstract val regexp_replace: String
    abstract val regexp_split: String

    // string functions
    abstract val arrayToString: String
    abstract val contains: String
    abstract val left: String
    abstract val lpad: String
    abstract val ltrim: String
    abstract val proper: String
    abstract val remove_symbols: String
    abstract val repeat: String
    abstract val reverse: String
    abstract val right: String
    abstract val rpad: String
    abstract val rtrim: String
    abstract val substring: String
    abstract val length: String
    abstract val trim: String

    // datetime functions

    abstract val parse_datetime: String
    abstract val dateadd: String
    abstract val datediff: String
    abstract val date_trunc: String

    abstract val dayname: String
    abstract val day_of_month: String
    abstract val day_of_week: String
    abstract val day_of_year: String

    abstract val hour: String
    abstract val formatdatetime: String
    abstract val makeDate: String
    abstract val makeDateTime: String
    abstract val makeTime: String

    abstract val minute: String
    abstract val month: String
    abstract val monthname: String
    abstract val quarter: String
    abstract val second: String
    abstract val timediff: String
    abstract val week: String
    abstract val year: String

    // Aggregate functions

    abstract val any: String
    abstract val json_agg: String

    abstract val avg: String
    abstract val count: String
    abstract val max: String
    abstract val median: String
    abstract val min: String
    abstract val mode: String
    abstract val percentile: String
    abstract val stddev_samp: String
    abstract val sum: String
    abstract val var_samp: String

}

package ai.garrovio.types.graph.expression

import ai.garrovio.inference.probes.ArrayProbe
import ai.garrovio.inference.probes.ObjectProbe
import ai.garrovio.inference.probes.PrimitiveProbe
import ai.garrovio.inference.probes.TypeProbe

object FieldTypeUtils {
    private val integerTypes = setOf(
        "int", "int2", "int4", "int8", "integer", "smallint", "bigint", "tinyint", "byteint",
        "serial", "serial2", "serial4", "serial8", "smallserial", "bigserial", "long", "short",
    )
    private val floatTypes = setOf(
        "float", "float4", "float8", "real", "double", "double precision", "money",
    )
    private val stringTypes = setOf(
        "text", "varchar", "char", "bpchar", "character", "character varying", "string", "uuid", "name", "citext",
        "nvarchar", "nchar",
    )
    private val booleanTypes = setOf("bool", "boolean", "bit")
    private val dateTypes = setOf("date")
    private val timeTypes = setOf("time", "timetz", "time without time zone", "time with time zone")
    private val dateTimeTypes = setOf(
        "timestamp", "timestamptz", "timestamp without time zone", "timestamp with time zone", "datetime",
        "timestamp_ntz", "timestamp_ltz", "timestamp_tz",
    )

    /**
     * The primitive type of a column declared with the database type [dataType] (`varchar(20)`,
     * `NUMBER(38,0)`, `timestamp with time zone` ...), or null when only its values can tell (json ...).
     */
    fun guessPrimitiveType(dataType: String): PrimitiveType? {
        val normalized = dataType.trim().lowercase()
        val base = normalized.substringBefore('(').trim().removePrefix("_").trim('"')
        return when {
            base in integerTypes -> PrimitiveType.Integer
            base == "number" || base == "numeric" || base == "decimal" ->
                if (normalized.substringAfter('(', "").substringBefore(')').split(',').getOrNull(1)?.trim() == "0")
                    PrimitiveType.Integer
                else PrimitiveType.Float
            base in floatTypes -> PrimitiveType.Float
            base in stringTypes -> PrimitiveType.String
            base in booleanTypes -> PrimitiveType.Boolean
            base in dateTypes -> PrimitiveType.Date
            base in timeTypes -> PrimitiveType.Time
            base in dateTimeTypes -> PrimitiveType.DateTime
            else -> null
        }
    }

    private val jsonTypes = setOf("json", "jsonb", "variant", "object", "array")

    /**
     * The probes that may tell the type of a column declared with [dataType] from its values, the narrowest first:
     * its primitive type alone when the declaration tells it, the JSON structures and the primitives for JSON
     * columns, every primitive else.
     */
    fun guessPossibleTypes(dataType: String): Array<TypeProbe> {
        guessPrimitiveType(dataType)?.let { return arrayOf(PrimitiveProbe.of(it)) }
        val base = dataType.trim().lowercase().substringBefore('(').trim()
        return if (base in jsonTypes) arrayOf(ArrayProbe, ObjectProbe, *PrimitiveProbe.all.toTypedArray())
        else PrimitiveProbe.all.toTypedArray()
    }
}

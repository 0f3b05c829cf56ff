/*
 * Defines the closed set of primitive column types as serializable singleton objects, each written
 * under its own serial name; the companion lists them all and names String as the fallback.
 */
package ai.garrovio.types.graph.expression

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PrimitiveType : FieldType {
    /**
     * Qualified as kotlin.String because the nested String object shadows the name here; the value
     * is the data object's toString, its simple name such as `Integer`.
     */
    override val humanName: kotlin.String get() = toString()

    @Serializable @SerialName("Boolean")
    data object Boolean : PrimitiveType()

    @Serializable @SerialName("Integer")
    data object Integer : PrimitiveType()

    @Serializable @SerialName("Float")
    data object Float : PrimitiveType()

    @Serializable @SerialName("String")
    data object String : PrimitiveType()

    @Serializable @SerialName("Date")
    data object Date : PrimitiveType()

    @Serializable @SerialName("Time")
    data object Time : PrimitiveType()

    @Serializable @SerialName("DateTime")
    data object DateTime : PrimitiveType()

    companion object {
        val entries: List<PrimitiveType> by lazy { listOf(Boolean, Integer, Float, String, Date, Time, DateTime) }

        /** The type of a value whose type is not known: text. */
        val default: PrimitiveType get() = String
    }
}

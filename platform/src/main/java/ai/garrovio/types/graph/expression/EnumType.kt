package ai.garrovio.types.graph.expression

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A keyword argument of a function: `DatePart.DAY`, or a bare `DAY` where the argument expects it.
 * Format options take a date-time pattern (`DateFormat.'dd*MM*yyyy'`, `*` for any separator).
 */
@Serializable
sealed class EnumType : ExpressionType {
    /** The name written before the dot. */
    abstract val name: String

    /** When true a value compiles to a plain string, otherwise to the dialect's enum value. */
    open val onlyStringRepresentation: Boolean get() = false

    /** The value as declared when [value] is one (case-insensitive), otherwise null. */
    abstract fun canonicalValue(value: String): String?

    fun isEnum(value: String): Boolean = canonicalValue(value) == value

    /** An enum of a fixed set of values. */
    @Serializable
    sealed class Listed(private val values: List<String>) : EnumType() {
        override fun canonicalValue(value: String): String? = values.firstOrNull { it.equals(value, ignoreCase = true) }
    }

    /** A date-time pattern made of the [letters] allowed, separators and `*`. */
    @Serializable
    sealed class Pattern(private val letters: String) : EnumType() {
        private val regex by lazy { Regex("(?:month|shortMonth|HMTZ|HTZ|TZ|[$letters]|[*\\-/.:, T])+") }
        override val onlyStringRepresentation: Boolean get() = true
        override fun canonicalValue(value: String): String? = value.takeIf { it.isNotBlank() && regex.matches(it) }
    }

    @Serializable @SerialName("DatePart")
    data object DatePart : Listed(listOf("YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND")) {
        override val name get() = "DatePart"
    }

    @Serializable @SerialName("TrimOption")
    data object TrimOption : Listed(listOf("BOTH", "LEFT", "RIGHT")) {
        override val name get() = "TrimOption"
    }

    @Serializable @SerialName("PadOption")
    data object PadOption : Listed(listOf("LEFT", "RIGHT")) {
        override val name get() = "PadOption"
    }

    @Serializable @SerialName("DateFormat")
    data object DateFormatOption : Pattern("yMd") {
        override val name get() = "DateFormat"
    }

    @Serializable @SerialName("TimeFormat")
    data object TimeFormatOption : Pattern("HhmsSa") {
        override val name get() = "TimeFormat"
    }

    @Serializable @SerialName("DateTimeFormat")
    data object DateTimeFormatOption : Pattern("yMdHhmsSa") {
        override val name get() = "DateTimeFormat"
    }

    @Serializable @SerialName("DateFormatTemplate")
    data object DateFormatTemplateOption : Pattern("yMd") {
        override val name get() = "DateFormatTemplate"
    }

    @Serializable @SerialName("TimeFormatTemplate")
    data object TimeFormatTemplateOption : Pattern("HhmsSa") {
        override val name get() = "TimeFormatTemplate"
    }

    @Serializable @SerialName("DateTimeFormatTemplate")
    data object DateTimeFormatTemplateOption : Pattern("yMdHhmsSa") {
        override val name get() = "DateTimeFormatTemplate"
    }

    companion object {
        val entries: List<EnumType> by lazy {
            listOf(
                DatePart, TrimOption, PadOption,
                DateFormatOption, TimeFormatOption, DateTimeFormatOption,
                DateFormatTemplateOption, TimeFormatTemplateOption, DateTimeFormatTemplateOption,
            )
        }

        /** The enum written [name] (case-insensitive), or null. */
        fun valueOrNull(name: String): EnumType? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

package ai.garrovio.expressions.functions

import ai.garrovio.expressions.language.main.GarrovioExpression
import ai.garrovio.types.graph.expression.ExpressionType
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A function of the expression language: its [name] as written in expressions, its [arguments]
 * and the type of its result, [retType], refined from the argument types by [inferReturnType].
 */
abstract class FunctionDeclaration(
    val name: String,
    val arguments: List<FunctionArgument>,
    val retType: ExpressionType,
) {
    /** The type of the result for arguments of [argumentTypes] (one per argument given). */
    open fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = retType

    /** The declaration of the argument at [index], the vararg one repeating. */
    fun argumentAt(index: Int): FunctionArgument? =
        arguments.getOrNull(index) ?: arguments.lastOrNull()?.takeIf { it is VarargFunctionArgument }

    /** The fewest arguments an invocation may give: those before the first one with a default or the vararg. */
    val minArguments: Int
        get() = arguments.indexOfFirst { it.defaultValue != null || it is VarargFunctionArgument }
            .let { if (it < 0) arguments.size else it }

    /** The most arguments an invocation may give, or null with a vararg. */
    val maxArguments: Int?
        get() = if (arguments.lastOrNull() is VarargFunctionArgument) null else arguments.size

    override fun toString(): String = name
}

/** An argument: its [name], the types it accepts and the value used when it is left out. */
@Serializable
open class FunctionArgument(
    val name: String,
    val typeSet: Set<ExpressionType>,
    @Transient val defaultValue: DefaultValue? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is FunctionArgument && other::class == this::class && name == other.name && typeSet == other.typeSet

    override fun hashCode(): Int = name.hashCode() * 31 + typeSet.hashCode()

    override fun toString(): String = "$name: ${typeSet.joinToString(" | ")}"
}

/** The last argument of a function taking any number of them (zero or more). */
class VarargFunctionArgument(name: String, typeSet: Set<ExpressionType>) : FunctionArgument(name, typeSet)

/**
 * The value of a left-out argument, of [type]: built from the arguments given (a constant for most).
 * Null from [toGarrovioExpression] means the invocation cannot be completed.
 */
class DefaultValue(
    val type: ExpressionType,
    private val build: (arguments: List<GarrovioExpression>) -> GarrovioExpression?,
) {
    fun toGarrovioExpression(arguments: List<GarrovioExpression>): GarrovioExpression? = build(arguments)
}

/** The functions known: the built-in ones and the users' ones. */
interface FunctionDeclarationProvider {
    fun all(): List<FunctionDeclaration>
}

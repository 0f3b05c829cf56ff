package ai.garrovio.expressions.functions.user

import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import kotlinx.serialization.Serializable

/** The name and the arguments of a user function; each argument has one type. */
@Serializable
data class UserFunctionSignature(
    val name: String,
    val valueParameters: List<FunctionArgument>,
)

/** A user function as stored: its signature and the text of its body, an expression over its arguments. */
@Serializable
data class UserFunctionWithBody(
    val signature: UserFunctionSignature,
    val body: String,
)

/** A user function whose body was parsed and typed. */
data class UserFunction(
    val signature: UserFunctionSignature,
    val body: TypedGarrovioExpression,
    val source: UserFunctionWithBody,
)

/** The declaration of a user function in the function table. */
class UserFunctionDeclaration(val function: UserFunction) : FunctionDeclaration(
    function.signature.name,
    function.signature.valueParameters,
    function.body.type ?: NoType,
) {
    override fun inferReturnType(argumentTypes: List<ExpressionType>): ExpressionType = retType
}

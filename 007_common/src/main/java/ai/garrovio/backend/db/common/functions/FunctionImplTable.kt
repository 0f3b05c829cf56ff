/*
 * Indexes function builders by name next to the declarations of a FunctionTable, and checks on
 * construction that built-in declarations and implementations agree. The init check runs before
 * functions is filled, because Kotlin runs initializers in declaration order. lookupConversionImpl
 * then uses functions to pick the cast builder for a target type.
 */
package ai.garrovio.backend.db.common.functions

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.functions.aggregation.AggregationFunctionDeclaration
import ai.garrovio.expressions.functions.convert.ToArrayFunction
import ai.garrovio.expressions.functions.convert.ToBooleanFunction
import ai.garrovio.expressions.functions.convert.ToDateFunction
import ai.garrovio.expressions.functions.convert.ToDateTimeFunction
import ai.garrovio.expressions.functions.convert.ToDecimalFunction
import ai.garrovio.expressions.functions.convert.ToIntegerFunction
import ai.garrovio.expressions.functions.convert.ToObjectFunction
import ai.garrovio.expressions.functions.convert.ToStringFunction
import ai.garrovio.expressions.functions.convert.ToTimeFunction
import ai.garrovio.expressions.functions.user.UserFunctionDeclaration
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType

class FunctionImplTable(
    fimpls: Set<FunctionImpl>,
    private val functionTable: FunctionTable
) {
    /**
     * Read from functionTable on each access rather than copied at construction.
     */
    val declarations: Map<String, FunctionDeclaration> get() = functionTable.functions

    /**
     * Computed once, on first use; the LinkedHashSet keeps the names in the order that
     * functionTable.all() returns them.
     */
    val aggregateFunctions: Set<String> by lazy {
        functionTable.all()
            .filterIsInstance<AggregationFunctionDeclaration>()
            .mapTo(LinkedHashSet()) { it.name }
    }

    val aggregationsWithOrdering: Set<String> = setOf("Array", "ArrayIf")

    init {
        val implsNameSet = fimpls.mapTo(HashSet()) { it.name }
        // User function declarations are left out, so only built-in definitions need a matching
        // implementation.
        val defNameSet = functionTable.functions.filterNot { it.value is UserFunctionDeclaration }.keys

        // When the counts differ, names that are implemented but not declared are reported before
        // names that are declared but not implemented; error throws IllegalStateException.
        if (implsNameSet.size != defNameSet.size) {
            val functionNames1 = implsNameSet - defNameSet
            if (functionNames1.isNotEmpty()) {
                error("Functions have implementation but not defined: $functionNames1")
            }
            val functionNames = defNameSet - implsNameSet
            if (functionNames.isNotEmpty()) {
                error("Functions have definition but not implemented: $functionNames")
            }
        }
    }

    /**
     * If two entries share a name, associate keeps the builder of the one iterated last.
     */
    val functions: Map<String, FunctionImplBase> = fimpls.associate { function ->
        function.name to function.builder
    }

    val userFunctions: MutableMap<String, FunctionImplBase> = mutableMapOf()

    /**
     * Maps the target type to a conversion function's name and fetches that builder; if the
     * builder is missing, the elvis operator raises an error. A SemanticType recurses on its
     * underlying primitive, so one backed by Integer resolves to the ToIntegerFunction builder.
     * Only primitives not listed above reach the is PrimitiveType branch, which fails at once.
     */
    fun lookupConversionImpl(toType: FieldType): FunctionImplBase =
        when (toType) {
            PrimitiveType.Boolean -> functions[ToBooleanFunction.name]
            PrimitiveType.Float -> functions[ToDecimalFunction.name]
            PrimitiveType.Integer -> functions[ToIntegerFunction.name]
            PrimitiveType.String -> functions[ToStringFunction.name]
            PrimitiveType.Date -> functions[ToDateFunction.name]
            PrimitiveType.Time -> functions[ToTimeFunction.name]
            PrimitiveType.DateTime -> functions[ToDateTimeFunction.name]
            is PrimitiveType -> error("Unsupported primitive type: $toType")
            is ArrayType -> functions[ToArrayFunction.name]
            is ObjectType -> functions[ToObjectFunction.name]
            is SemanticType -> lookupConversionImpl(toType.underlyingPrimitive)
        } ?: error("Cannot find cast function for type $toType")
}

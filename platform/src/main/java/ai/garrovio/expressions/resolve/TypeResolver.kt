/*
 * Types a parsed syntax tree against a ResolveContext in one walk: resolve calls visit, which
 * hands each node kind to reference, qualified, invocation or binary. Every handler records the
 * node's type in the shared types map and appends to the shared errors list instead of throwing,
 * so a tree with several mistakes reports all of them. Handlers return a rebuilt node with
 * canonical spellings of columns, functions and enum values. Types are stored under that returned
 * node, so callers must look up what visit returned, not its input. Neither the map nor the list
 * is ever cleared, so an instance serves a single resolve call.
 */
package ai.garrovio.expressions.resolve

import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.graph.values.PrimitiveValue
import ai.garrovio.expressions.language.main.BinaryOperation
import ai.garrovio.expressions.language.main.BooleanConst
import ai.garrovio.expressions.language.main.Empty
import ai.garrovio.expressions.language.main.Enum
import ai.garrovio.expressions.language.main.FloatConst
import ai.garrovio.expressions.language.main.FlowReferenceName
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.GarrovioExpression
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.language.main.Null
import ai.garrovio.expressions.language.main.QualifiedReferenceName
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.expressions.language.main.TargetReferenceName
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.expressions.language.main.UnaryOperation
import ai.garrovio.expressions.type.utils.ExpressionTypeUtils
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.Concat
import ai.garrovio.types.graph.expression.language.Div
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.expression.language.Geq
import ai.garrovio.types.graph.expression.language.Gt
import ai.garrovio.types.graph.expression.language.Leq
import ai.garrovio.types.graph.expression.language.Lt
import ai.garrovio.types.graph.expression.language.Minus
import ai.garrovio.types.graph.expression.language.Neq
import ai.garrovio.types.graph.expression.language.Not
import ai.garrovio.types.graph.expression.language.Or
import ai.garrovio.types.graph.expression.language.Plus
import ai.garrovio.types.graph.expression.language.Rem
import ai.garrovio.types.graph.expression.language.Times

/** Types a syntax tree against a [ResolveContext], collecting every error rather than stopping at the first. */
internal class TypeResolver(private val context: ResolveContext) {
    /**
     * Keys compare by data-class equality, so an equal node built elsewhere finds the same entry.
     */
    private val types = HashMap<GarrovioExpression, ExpressionType>()
    private val errors = mutableListOf<String>()

    fun resolve(expression: GarrovioExpression): ResolvedExpression {
        // Empty text gets no entry, so the result's type is null rather than NoType.
        val typed = if (expression == Empty) expression else visit(expression, expected = null)
        // toMap and toList hand out copies, so later additions to the resolver's collections do
        // not reach the result.
        return ResolvedExpression(TypedGarrovioExpression(typed, types.toMap()), errors.toList())
    }

    /**
     * A semantic type is checked as its primitive, so a semantic type over Boolean is accepted by
     * 'not', 'and' and 'or'.
     */
    private fun ExpressionType.primitive(): ExpressionType = if (this is SemanticType) underlyingPrimitive else this

    private fun typed(expression: GarrovioExpression, type: ExpressionType): GarrovioExpression {
        types[expression] = type
        return expression
    }

    /** [expected]: the types the enclosing function's argument accepts, to read a bare word as an enum value. */
    private fun visit(expression: GarrovioExpression, expected: Set<ExpressionType>?): GarrovioExpression = when (expression) {
        // NoType is how requireType and the arithmetic and comparison checks recognise an unknown
        // operand and skip it, so comparing with `null` raises no error.
        Empty, Null -> typed(expression, NoType)
        is StringConst -> typed(expression, PrimitiveType.String)
        is IntConst -> typed(expression, PrimitiveType.Integer)
        is FloatConst -> typed(expression, PrimitiveType.Float)
        is BooleanConst -> typed(expression, PrimitiveType.Boolean)
        is Enum -> typed(expression, expected?.filterIsInstance<EnumType>()?.firstOrNull() ?: PrimitiveType.String)
        is ReferenceName -> reference(expression, expected)
        // A bare `flow` or `target` is only valid as the qualifier of a QualifiedReferenceName,
        // which qualified handles without visiting it.
        FlowReferenceName, TargetReferenceName -> {
            errors += "'${if (expression == FlowReferenceName) "flow" else "target"}' must be followed by '.name'"
            typed(expression, NoType)
        }
        is QualifiedReferenceName -> qualified(expression)
        is FunctionInvocation -> invocation(expression)
        is BinaryOperation -> binary(expression)
        is UnaryOperation -> {
            // No expected types are passed, so a bare word under 'not' is always read as a column.
            val operand = visit(expression.operand, null)
            requireType(operand, PrimitiveType.Boolean, "'not'")
            // The result is Boolean even when the operand is not, so enclosing checks still see a
            // Boolean.
            typed(UnaryOperation(expression.kind, operand), PrimitiveType.Boolean)
        }
    }

    /**
     * An unquoted word is first tried as a value of each enum the argument accepts, in order;
     * quoting forces a column lookup. With a date-part argument, `DAY` becomes an Enum typed by
     * that enum, while `"DAY"` must be a column.
     */
    private fun reference(expression: ReferenceName, expected: Set<ExpressionType>?): GarrovioExpression {
        if (!expression.wasQuoted) {
            expected?.filterIsInstance<EnumType>()?.forEach { enum ->
                enum.canonicalValue(expression.name)?.let { return typed(Enum(it), enum) }
            }
        }
        // An exact name match wins; several case-insensitive matches with no exact one count as
        // unknown.
        val column = context.column(expression.name)
        if (column == null) {
            errors += "Unknown column '${expression.name}'"
            return typed(expression, NoType)
        }
        // Rebuilt with the column's stored spelling, so `amount` becomes `Amount` when that is the
        // column's name.
        return typed(ReferenceName(column.name, expression.wasQuoted), column.type)
    }

    private fun qualified(expression: QualifiedReferenceName): GarrovioExpression {
        val qualifier = expression.qualifier
        val name = expression.name
        when {
            qualifier == FlowReferenceName -> {
                val parameter = context.flowParameters[name]
                if (parameter == null) errors += "Unknown flow parameter '$name'"
                // Only a PrimitiveValue carries a type; any other known parameter is typed NoType
                // without an error.
                return typed(expression, (parameter as? PrimitiveValue)?.type ?: NoType)
            }
            qualifier == TargetReferenceName -> {
                val column = context.targetColumn(name)
                if (column == null) errors += "Unknown target column '$name'"
                // An unknown target column keeps the written name so the tree still shows what was
                // typed.
                return typed(QualifiedReferenceName(qualifier, column?.name ?: name, expression.wasQuoted), column?.type ?: NoType)
            }
            // An unquoted qualifier naming an enum type is read as `Enum.VALUE` before any column
            // of that name is tried.
            qualifier is ReferenceName && !qualifier.wasQuoted && EnumType.valueOrNull(qualifier.name) != null -> {
                val enum = EnumType.valueOrNull(qualifier.name)!!
                val value = enum.canonicalValue(name)
                if (value == null) errors += "Unknown value '$name' of ${enum.name}"
                return typed(QualifiedReferenceName(ReferenceName(enum.name), value ?: name, expression.wasQuoted), enum)
            }
        }
        // Any other qualifier is an ordinary expression whose object type gives the field's type.
        val resolvedQualifier = visit(qualifier, null)
        // A field missing from the object type falls back to PrimitiveType.default without an
        // error.
        val type = when (val qualifierType = types[resolvedQualifier]?.primitive()) {
            is ObjectType -> qualifierType.field(name)?.type ?: PrimitiveType.default
            // An unknown qualifier was already reported when it was visited, so no second error is
            // added.
            NoType, null -> NoType
            else -> {
                errors += "'${describe(resolvedQualifier)}' is ${typeName(qualifierType)}, not an object: it has no field '$name'"
                NoType
            }
        }
        return typed(QualifiedReferenceName(resolvedQualifier, name, expression.wasQuoted), type)
    }

    private fun invocation(expression: FunctionInvocation): GarrovioExpression {
        val declaration = context.functionTable.find(expression.functionName)
        if (declaration == null) {
            errors += "Unknown function '${expression.functionName}'"
            // Arguments are still visited so errors inside them are reported too.
            val arguments = expression.argumentExpressions.map { visit(it, null) }
            return typed(FunctionInvocation(expression.function, arguments), NoType)
        }
        val name = declaration.name
        val given = expression.argumentExpressions.size
        // At most one count error is added. For a function with 2 to 3 arguments, 1 given reports
        // "at least 2" and 4 given reports "at most 3".
        when {
            given < declaration.minArguments ->
                errors += "Function '$name' expects at least ${declaration.minArguments} argument(s), got $given"
            declaration.maxArguments.let { it != null && given > it } ->
                errors += "Function '$name' expects at most ${declaration.maxArguments} argument(s), got $given"
        }
        // Arguments are typed even when the count is wrong; past the declared ones without a
        // vararg, argumentAt is null, so extra arguments are typed but not checked.
        val arguments = expression.argumentExpressions.mapIndexed { index, argumentExpression ->
            val argument: FunctionArgument? = declaration.argumentAt(index)
            // The accepted types go down as expected types, which is what lets a bare word become
            // an enum value.
            val resolved = visit(argumentExpression, argument?.typeSet)
            val type = types[resolved] ?: NoType
            if (argument != null && argument.typeSet.none { ExpressionTypeUtils.isAssignableTo(type, it) }) {
                errors += "Argument '${argument.name}' of '$name' must be ${argument.typeSet.joinToString(" or ") { typeName(it) }}, " +
                    "not ${typeName(type)}"
            }
            resolved
        }
        // Only the given arguments' types are passed, not those of left-out defaults.
        val returnType = declaration.inferReturnType(arguments.map { types[it] ?: NoType })
        // The declaration's name replaces the written one, so `date_diff` becomes the declared
        // spelling.
        return typed(FunctionInvocation(ReferenceName(name), arguments), returnType)
    }

    private fun binary(expression: BinaryOperation): GarrovioExpression {
        val left = visit(expression.left, null)
        val right = visit(expression.right, null)
        val leftType = types[left]?.primitive() ?: NoType
        val rightType = types[right]?.primitive() ?: NoType
        val operator = "'${expression.kind.symbol}'"
        val type: ExpressionType = when (expression.kind) {
            And, Or -> {
                requireType(left, PrimitiveType.Boolean, operator)
                requireType(right, PrimitiveType.Boolean, operator)
                PrimitiveType.Boolean
            }
            Plus, Minus, Times, Rem, Div -> {
                // NoType operands are dropped before checking. Integer + Integer is Integer,
                // Integer + Float is Float, and any Div is Float, as is an operation whose
                // operands are both unknown.
                val numbers = listOf(leftType, rightType).filter { it != NoType }
                if (numbers.any { it != PrimitiveType.Integer && it != PrimitiveType.Float }) {
                    errors += "$operator needs numbers, not ${typeName(leftType)} and ${typeName(rightType)}"
                }
                when {
                    expression.kind == Div -> PrimitiveType.Float
                    numbers.isNotEmpty() && numbers.all { it == PrimitiveType.Integer } -> PrimitiveType.Integer
                    else -> PrimitiveType.Float
                }
            }
            // Concat accepts operands of any type and adds no error.
            Concat -> PrimitiveType.String
            Eq, Neq, Lt, Leq, Gt, Geq -> {
                // Operands compare when either is unknown, both are the same type, or
                // calculateCommonType finds a common type for two field types.
                val comparable = leftType == NoType || rightType == NoType || leftType == rightType ||
                    (leftType is FieldType && rightType is FieldType && ExpressionTypeUtils.calculateCommonType(leftType, rightType) != null)
                if (!comparable) errors += "Cannot compare ${typeName(leftType)} with ${typeName(rightType)}"
                PrimitiveType.Boolean
            }
        }
        // Rebuilt from the visited operands, whose entries in types carry the canonical names.
        return typed(BinaryOperation(left, right, expression.kind), type)
    }

    private fun requireType(expression: GarrovioExpression, type: ExpressionType, where: String) {
        val actual = types[expression]?.primitive() ?: NoType
        // An unknown actual type passes, so one unknown name does not produce a second error here.
        if (actual != NoType && actual != type) errors += "$where needs ${typeName(type)}, not ${typeName(actual)}"
    }

    /**
     * Renders a qualifier for error messages; an invocation is shortened to `name(...)`.
     */
    private fun describe(expression: GarrovioExpression): String = when (expression) {
        is ReferenceName -> expression.name
        is QualifiedReferenceName -> "${describe(expression.qualifier)}.${expression.name}"
        is FunctionInvocation -> "${expression.functionName}(...)"
        else -> expression.toString()
    }

    /**
     * Names types in messages; NoType reads as "unknown".
     */
    private fun typeName(type: ExpressionType): String = when (type) {
        is FieldType -> type.humanName
        is EnumType -> type.name
        NoType -> "unknown"
    }
}

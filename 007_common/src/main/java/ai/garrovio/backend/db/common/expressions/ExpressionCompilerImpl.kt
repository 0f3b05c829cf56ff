/*
 * Translates typed expression trees into SQL builder expressions by recursive descent, and
 * compiles user-defined functions into the shared function table. The public entry builds a name
 * generator over the caller's usedNames set and hands off to toSqlExpressionInner. That method
 * dispatches on the node kind to helpers for constants, references, binary operators and function
 * calls, and each helper recurses back into it for child nodes. Every step returns a
 * CompiledExpression that carries the SQL expression, two maps of named aggregate columns and a
 * flag for target-table dependence, and parents merge these upward. Aggregate calls are emitted
 * inline, wrapped as per-table subselects, or registered in those maps and referenced by name,
 * depending on the AggregationConfig and nesting.
 */
package ai.garrovio.backend.db.common.expressions

import ai.garrovio.backend.db.common.AggregationConfig
import ai.garrovio.backend.db.common.CompiledExpression
import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveItem
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.toCompiled
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.FunctionImplTable
import ai.garrovio.backend.db.common.functions.user.CompiledUserFunction
import ai.garrovio.backend.db.common.functions.user.UserFunctionArgument
import ai.garrovio.backend.db.common.functions.user.UserFunctionImpl
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithColumnType
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Optimizer
import ai.garrovio.backend.db.common.sqlBuilder.RawExpression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.booleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.not
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ColumnAlias
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.EnumValue
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.SelectAggregateExpression
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.VarargFunctionArgument
import ai.garrovio.expressions.functions.user.UserFunction
import ai.garrovio.expressions.graph.values.PrimitiveValue
import ai.garrovio.expressions.graph.values.Value
import ai.garrovio.expressions.language.main.BinaryOperation
import ai.garrovio.expressions.language.main.BooleanConst
import ai.garrovio.expressions.language.main.ConstExpression
import ai.garrovio.expressions.language.main.FloatConst
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.language.main.GarrovioExpression
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.expressions.settings.definedParameters
import ai.garrovio.tools.tools.NameUtils
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.serialization.jsonpath.singlePropertyJson

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The function table is shared and mutable: construction and compileUserFunction both write
 * compiled user functions into functionImpls.userFunctions, and toSqlFunction reads them back.
 */
class ExpressionCompilerImpl(override val functionImpls: FunctionImplTable,
                             override val constantCalculator: ConstantCalculator,
                             override val functionProvider: FunctionProvider,
                             functionDeclarationProvider: FunctionDeclarationProvider,
                             flowSettingsManager: FlowSettingsManager
):
    ExpressionCompiler {

    /**
     * One shared NULL result is returned wherever compilation gives up without throwing:
     * unresolved fields, unknown enum values, unknown functions, missing defaults and Empty nodes.
     */
    private val nullCompiled = Null.toCompiled()

    /**
     * Every user function declaration is compiled once, at construction. Order matters: if a body
     * calls a user function that comes later in the provider's list, toSqlFunction cannot find it
     * yet and compiles the call to NULL, unless the table already held that function.
     */
    init {
        functionDeclarationProvider.all()
            .filterIsInstance<ai.garrovio.expressions.functions.user.UserFunctionDeclaration>()
            .map(ExpressionCompilerImplClosure)
            .forEach {
                // The flow settings are fetched again for each declaration and passed into that
                // function's compilation.
                compileUserFunction(it, flowSettingsManager.flowSettings())
            }
    }

    private companion object {
        private val logger = KotlinLogging.logger("ExpressionCompiler")
    }


    /**
     * Public entry for one expression. Names for aggregate columns are drawn from usedNames and
     * added back to it, so callers that share the set across several compilations get distinct
     * names.
     */
    override fun toSqlExpression(resolveTable: ResolveTable,
                                 sourceTable: Table?,
                                 expr: TypedGarrovioExpression,
                                 flowSettings: FlowSettings,
                                 staticReplacements: Map<String, Expression>,
                                 aggregationConfig: AggregationConfig,
                                 dontOptimize: Boolean,
                                 usedNames: MutableSet<String>,
                                 targetTable: Table?): CompiledExpression {

        // This is logged at debug level, so each compiled expression shows up only when that level
        // is on.
        logger.debug { "Compiling ${expr.expression}" }

        // The generator records each name it returns in usedNames, so the next request made during
        // this compile sees that name as taken. The top level starts outside any aggregation.
        val compiledExpression = toSqlExpressionInner(resolveTable, sourceTable, expr.expression, expr.exprTypes, flowSettings,
            staticReplacements, aggregationConfig = aggregationConfig,
            nameGenerator = {
                NameUtils.generateName(it, usedNames).also { generated ->
                    usedNames.add(generated)
                }
            },
            inOuterAggregation = false,
            targetTable = targetTable)

        // Only the top-level expression passes through the Optimizer. The unoptimized result is
        // kept alongside it as the second constructor argument.
        return if (dontOptimize) compiledExpression else {
            CompiledExpression(Optimizer.optimize(constantCalculator, compiledExpression.expression), compiledExpression)
        }
    }

    /**
     * Recursive worker. Every branch returns a CompiledExpression, so the aggregation maps and the
     * target flag of sub-expressions reach the caller unless a branch deliberately replaces them.
     */
    private fun toSqlExpressionInner(resolveTable: ResolveTable,
                                     sourceTable: Table?,
                                     expr: GarrovioExpression,
                                     exprTypes: Map<GarrovioExpression, ExpressionType>,
                                     flowSettings: FlowSettings,
                                     staticReplacements: Map<String, Expression>,
                                     aggregationConfig: AggregationConfig,
                                     nameGenerator: (name: String) -> String,
                                     inOuterAggregation: Boolean,
                                     targetTable: Table?): CompiledExpression {


        // The dispatch covers each node kind the compiler supports. Any other node kind throws
        // NotImplementedError instead of producing NULL.
        return when (expr) {
            is ai.garrovio.expressions.language.main.BinaryOperation ->
                processBinaryOp(resolveTable, sourceTable, expr, exprTypes, flowSettings, staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable)

            is ConstExpression -> processConst(expr).toCompiled()

            is ai.garrovio.expressions.language.main.UnaryOperation ->
                when (expr.kind) {
                    is ai.garrovio.types.graph.expression.language.Not -> {
                        // The operand is compiled with the same context, and NOT wraps only its
                        // SQL, so the operand's aggregations and target flag pass through
                        // unchanged.
                        val operand = toSqlExpressionInner(resolveTable, sourceTable, expr.operand, exprTypes, flowSettings,
                            staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable)
                        CompiledExpression(
                            not(operand.expression),
                            operand.aggregations,
                            operand.targetAggregations,
                            operand.containsTargetField
                        )
                    }
                }

            is ai.garrovio.expressions.language.main.ReferenceName -> {

                // Static replacements are checked before the source columns, so a replacement
                // shadows a source column of the same name.
                val mappedField = staticReplacements[expr.name] ?: resolveTable.getSourceColumn(expr.name)
                if (mappedField != null) {
                    // A resolved field returns at once, so the fallback below runs only for names
                    // found in neither place.
                    return mappedField.toCompiled()
                }

                // An unknown field compiles to NULL with an info log instead of failing the whole
                // expression.
                nullCompiled.also {
                    logger.info { "field ${expr.name} is not found in [${resolveTable.sourceFieldsMap.keys.joinToString()}]" }
                }
            }

            is ai.garrovio.expressions.language.main.Enum -> {
                // A bare enum node compiles to a string literal of its name.
                stringLiteral(expr.name).toCompiled()
            }

            is ai.garrovio.expressions.language.main.QualifiedReferenceName -> {
                // A qualified name is a flow parameter, a target-table field, an enum value or a
                // property access on a value, depending on the qualifier kind.
                val qualifier = expr.qualifier
                when (qualifier) {
                    is ai.garrovio.expressions.language.main.FlowReferenceName -> processFlowParamReferenceName(expr.name, flowSettings).toCompiled()
                    is ai.garrovio.expressions.language.main.TargetReferenceName -> {
                        // Target fields can only be resolved when a target table is supplied.
                        // Otherwise the result is NULL.
                        val expression: Expression = if(targetTable != null) {
                            // The lookup goes only to the resolve table's target columns. Source
                            // fields and static replacements are not consulted here.
                            val resolvedTargetField = resolveTable.getTargetColumn(expr.name)
                            if(resolvedTargetField == null) {
                                logger.info { "Target field ${expr.name} is not found in [${resolveTable.targetFieldsMap.keys.joinToString()}]" }
                                // An unknown target field compiles to NULL with an info log, in
                                // the same way as an unknown source field.
                                Null
                            } else {
                                // Inside an outer aggregation the raw column is used, because the
                                // enclosing aggregate is then built as a select over the target
                                // table. Elsewhere the column is wrapped in ColumnAlias.
                                if(inOuterAggregation) {
                                    resolvedTargetField
                                } else {
                                    ColumnAlias(resolvedTargetField)
                                }
                            }
                        } else {
                            logger.info { "Target field ${expr.name} not found in empty target table"}
                            Null
                        }
                        // The true flag marks the result as target-dependent. It is passed even
                        // when the value became NULL, so callers still route enclosing aggregates
                        // through the target path.
                        expression.toCompiled(true)
                    }

                    is ai.garrovio.expressions.language.main.ReferenceName -> {
                        // An unquoted qualifier that names a known enum type is read as
                        // Enum.Value. A quoted qualifier, or one that is not an enum type, falls
                        // to the property-access branch below.
                        if (!qualifier.wasQuoted && EnumType.valueOrNull(qualifier.name) != null) {
                            val enum = EnumType.valueOrNull(qualifier.name)
                            if (enum == null) {
                                logger.info { "Unknown enum '${qualifier.name}'" }

                                return nullCompiled
                            }

                            // A value the enum does not define compiles to NULL with an info log.
                            if (!enum.isEnum(expr.name)) {
                                logger.info { "Unknown value '${expr.name}' of enum $enum" }
                                return nullCompiled
                            }

                            // Enums that only have a string form become plain string literals.
                            // Other enums produce an EnumValue node.
                            if (enum.onlyStringRepresentation) {
                                stringLiteral(expr.name).toCompiled()
                            } else {
                                EnumValue(expr.name).toCompiled()
                            }
                        } else {
                            // Here the qualifier is itself a value, so it is compiled first and
                            // the name becomes a JSON property lookup on it. For example, a.b
                            // compiles a and then extracts the single-property path for b.
                            val (expression, aggregations, targetAggregations, containsTargetField) = toSqlExpressionInner(resolveTable, sourceTable, qualifier, exprTypes, flowSettings,
                                staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable)
                            // The node's inferred type, which may be absent from exprTypes, is
                            // passed so the dialect can type the extracted value.
                            val extract = functionProvider.jsonExtract(expression, stringLiteral(functionProvider.printJsonpath(singlePropertyJson(expr.name))), exprTypes[expr])
                            CompiledExpression(extract, aggregations, targetAggregations, containsTargetField)
                        }
                    }

                    else -> {
                        // Any other qualifier kind, such as a function call or a nested access,
                        // takes the same JSON-extract path, so chains like a.b.c compile inside
                        // out.
                        val (expression, aggregations, targetAggregations, containsTargetField) = toSqlExpressionInner(resolveTable, sourceTable, qualifier, exprTypes, flowSettings,
                            staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable)

                        val extract = functionProvider.jsonExtract(expression, stringLiteral(functionProvider.printJsonpath(singlePropertyJson(expr.name))), exprTypes[expr])

                        return CompiledExpression(extract, aggregations, targetAggregations, containsTargetField)
                    }
                }
            }

            is ai.garrovio.expressions.language.main.FunctionInvocation -> toSqlFunction(resolveTable, sourceTable, expr, exprTypes, flowSettings,
                staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable)

            is ai.garrovio.expressions.language.main.Empty -> nullCompiled
            else -> throw NotImplementedError("Operation '${expr::class.simpleName}' is not implemented yet")
        }
    }

    /**
     * Flow parameters are inlined as literals at compile time. Only primitive values are
     * supported.
     */
    private fun processFlowParamReferenceName(flowParam: String, flowSettings: FlowSettings): Expression {
        val v: Value? = flowSettings.definedParameters().value.get(flowParam)

        return when (v) {
            is PrimitiveValue -> v.getLiteralValue()
            // A missing flow parameter throws, unlike a missing field, which compiles to NULL.
            null -> throw IllegalStateException("Cannot access user flow param '$flowParam'")
            else -> throw IllegalStateException("Unsupported value type ${v::class.simpleName}")
        }

    }

    /**
     * Maps each literal kind to the matching SQL literal. Integers become longs and floats become
     * doubles.
     */
    private fun processConst(constExpr: ConstExpression): Expression {
        return when (constExpr) {
            is BooleanConst -> booleanLiteral(constExpr.value)
            is IntConst -> longLiteral(constExpr.value)
            is StringConst -> stringLiteral(constExpr.value)
            is FloatConst -> doubleLiteral(constExpr.value)
            is ai.garrovio.expressions.language.main.Null -> Null
            else -> throw NotImplementedError("Unknown expression type ${constExpr::class.simpleName}")
        }
    }

    /**
     * Casts both operands to one operand type chosen from the operator, then builds the SQL
     * operator. The aggregation info of both sides is merged.
     */
    private fun processBinaryOp(
        resolveTable: ResolveTable,
        sourceTable: Table?,
        parsedExpression: BinaryOperation,
        exprTypes: Map<GarrovioExpression, ExpressionType>,
        flowSettings: FlowSettings,
        staticReplacements: Map<String, Expression>,
        aggregationConfig: AggregationConfig,
        nameGenerator: (name: String) -> String,
        inOuterAggregation: Boolean,
        targetTable: Table?): CompiledExpression {
        // And/Or use the node's inferred type and fall back to Boolean. Arithmetic uses the node's
        // type and falls back to Integer. Comparisons and Concat get NoType.
        val type = when (parsedExpression.kind) {
            is ai.garrovio.types.graph.expression.language.And,
            is ai.garrovio.types.graph.expression.language.Or -> exprTypes[parsedExpression] ?: PrimitiveType.Boolean

            // Division always casts its operands to Float, so 7 / 2 is computed on floating values
            // rather than as integer division.
            ai.garrovio.types.graph.expression.language.Div -> PrimitiveType.Float
            ai.garrovio.types.graph.expression.language.Plus,
            ai.garrovio.types.graph.expression.language.Minus,
            ai.garrovio.types.graph.expression.language.Times,
            ai.garrovio.types.graph.expression.language.Rem -> exprTypes[parsedExpression] ?: PrimitiveType.Integer

            else -> NoType
        }

        // Each operand is first tagged with its own inferred type, or NoType if there is none, and
        // then cast to the operator type. The uncast compiled result is kept so its aggregation
        // maps can be merged.
        val (leftTypeExpr, leftCompiledExpr) = toSqlExpressionInner(
            resolveTable, sourceTable, parsedExpression.left, exprTypes, flowSettings,
            staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable).let { compiled ->
            Cast(ExpressionWithType(compiled.expression, exprTypes[parsedExpression.left] ?: NoType), type) to compiled
        }

        val (rightTypeExpr, rightCompiledExpr) = toSqlExpressionInner(
            resolveTable, sourceTable, parsedExpression.right, exprTypes, flowSettings,
            staticReplacements, aggregationConfig, nameGenerator, inOuterAggregation, targetTable).let { compiled ->
            Cast(ExpressionWithType(compiled.expression, exprTypes[parsedExpression.right] ?: NoType), type) to compiled
        }

        // The when has no else, so it must list every binary operator kind. A new operator kind
        // needs a branch here and possibly one in the type choice above.
        val expression = when (parsedExpression.kind) {
            ai.garrovio.types.graph.expression.language.Plus -> ExpressionBuilder.plus(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Minus -> ExpressionBuilder.minus(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Times -> ExpressionBuilder.times(leftTypeExpr, rightTypeExpr)
            // Division by zero yields NULL. For example, x / 0 compiles to CASE WHEN right = 0
            // THEN NULL ELSE left / right, compared against the already cast right operand.
            ai.garrovio.types.graph.expression.language.Div -> CaseWhenElse(
                listOf(
                    EqOp(rightTypeExpr, longLiteral(0L)) to Null
                ),
                ExpressionBuilder.div(leftTypeExpr, rightTypeExpr)
            )

            ai.garrovio.types.graph.expression.language.Rem -> ExpressionBuilder.rem(leftTypeExpr, rightTypeExpr)

            is ai.garrovio.types.graph.expression.language.And -> ai.garrovio.backend.db.common.sqlBuilder.and(leftTypeExpr, rightTypeExpr)
            is ai.garrovio.types.graph.expression.language.Or -> ai.garrovio.backend.db.common.sqlBuilder.or(leftTypeExpr, rightTypeExpr)

            ai.garrovio.types.graph.expression.language.Eq -> ExpressionBuilder.eq(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Neq -> ExpressionBuilder.neq(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Gt -> ExpressionBuilder.greater(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Lt -> ExpressionBuilder.less(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Leq -> ExpressionBuilder.lessEq(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Geq -> ExpressionBuilder.greaterEq(leftTypeExpr, rightTypeExpr)
            ai.garrovio.types.graph.expression.language.Concat -> ExpressionBuilder.concat(leftTypeExpr, rightTypeExpr)
        }

        // The maps are combined with +, where the right side wins on a key clash. Generated names
        // differ within one compile because each one is recorded in usedNames, so a clash needs
        // names from elsewhere.
        return CompiledExpression(
            expression,
            aggregations = leftCompiledExpr.aggregations + rightCompiledExpr.aggregations,
            targetAggregations = leftCompiledExpr.targetAggregations + rightCompiledExpr.targetAggregations,
            containsTargetField = (leftCompiledExpr.containsTargetField || rightCompiledExpr.containsTargetField)
        )
    }

    /**
     * A format given by reference is looked up in the format table at runtime
     */
    private fun processFormat(
        resolveTable: ResolveTable,
        sourceTable: Table?,
        format: GarrovioExpression,
        exprTypes: Map<GarrovioExpression, ExpressionType>,
        flowSettings: FlowSettings,
        staticReplacements: Map<String, Expression>,
        aggregationConfig: AggregationConfig,
        nameGenerator: (name: String) -> String,
        inOuterAggregation: Boolean,
        targetTable: Table?
    ): CompiledExpression {
        // Only a plain reference is treated as a format id to look up. Any other expression is
        // compiled as the format value itself.
        return if (format is ai.garrovio.expressions.language.main.ReferenceName) {
            val formatExpression =
                toSqlExpressionInner(
                    resolveTable,
                    sourceTable,
                    format,
                    exprTypes,
                    flowSettings,
                    staticReplacements,
                    aggregationConfig,
                    nameGenerator,
                    inOuterAggregation,
                    targetTable
                ).expression

            // Builds a subselect of realFormat from DTFormatTable whose formatId equals the
            // compiled reference.
            functionProvider.selectExpression(
                DTFormatTable.realFormat,
                DTFormatTable,
                ExpressionBuilder.eq(DTFormatTable.formatId, formatExpression),
            ).toCompiled()

        } else {
            // Format is an expression
            toSqlExpressionInner(
                resolveTable,
                sourceTable,
                format,
                exprTypes,
                flowSettings,
                staticReplacements,
                aggregationConfig,
                nameGenerator,
                inOuterAggregation,
                targetTable
            )
        }
    }

    /**
     * A format template given by reference is looked up in the template table at runtime
     */
    private fun processFormatTemplate(
        resolveTable: ResolveTable,
        sourceTable: Table?,
        formatTemplate: GarrovioExpression,
        exprTypes: Map<GarrovioExpression, ExpressionType>,
        flowSettings: FlowSettings,
        staticReplacements: Map<String, Expression>,
        aggregationConfig: AggregationConfig,
        nameGenerator: (name: String) -> String,
        inOuterAggregation: Boolean,
        targetTable: Table?
    ): CompiledExpression {
        // Same split as processFormat. The reference branch keeps the aggregation info of the
        // compiled reference.
        return if (formatTemplate is ai.garrovio.expressions.language.main.ReferenceName) {
            val (expr, aggregations, targetAggregations, containsTargetField) = toSqlExpressionInner(
                resolveTable,
                sourceTable,
                formatTemplate,
                exprTypes,
                flowSettings,
                staticReplacements,
                aggregationConfig,
                nameGenerator,
                inOuterAggregation,
                targetTable
            )
            // Builds a subselect of realTemplate from DTFormatTemplateTable matching templateId,
            // and carries the reference's aggregation maps and target flag.
            CompiledExpression(
                functionProvider.selectExpression(
                    DTFormatTemplateTable.realTemplate,
                    DTFormatTemplateTable,
                    ExpressionBuilder.eq(DTFormatTemplateTable.templateId, expr)
                ), aggregations, targetAggregations, containsTargetField
            )
        } else {
            // Format template is an expression
            toSqlExpressionInner(
                resolveTable,
                sourceTable,
                formatTemplate,
                exprTypes,
                flowSettings,
                staticReplacements,
                aggregationConfig,
                nameGenerator,
                inOuterAggregation,
                targetTable
            )
        }
    }

    /**
     * Compiles a call by resolving its implementation, filling defaults, compiling each argument
     * in the right mode, building the function, and then deciding how an aggregate is surfaced.
     */
    private fun toSqlFunction(
        resolveTable: ResolveTable,
        sourceTable: Table?,
        invocation: ai.garrovio.expressions.language.main.FunctionInvocation,
        exprTypes: Map<GarrovioExpression, ExpressionType>,
        flowSettings: FlowSettings,
        staticReplacements: Map<String, Expression>,
        aggregationConfig: AggregationConfig,
        nameGenerator: (name: String) -> String,
        inOuterAggregation: Boolean,
        targetTable: Table?
    ): CompiledExpression {
        val functionName = invocation.functionName


        // Built-in functions are looked up first, so they take precedence over user functions of
        // the same name. A name found in neither table compiles to NULL with an info log.
        val functionImpl: FunctionImplBase = functionImpls.functions[functionName]
            ?: functionImpls.userFunctions[functionName]
            ?: return nullCompiled.also {
                logger.info { "Unknown function $functionName" }
            }

        // Every resolvable function must also have a declaration. Without one, requireNotNull
        // throws IllegalArgumentException.
        val declaration = requireNotNull(functionImpls.declarations[functionName]) { "Unknown function $functionName" }
        val argsDef = declaration.arguments
        val invocationsArgsSize = invocation.argumentExpressions.size

        // Declared parameters beyond the supplied arguments are filled from their defaults. Each
        // default is built from the invocation's own arguments. For a declaration f(a, b = 1), the
        // call f(x) gets [x, 1].
        val additionalArgs = argsDef
            .filterIndexed { index, _ -> index >= invocationsArgsSize }
            .mapNotNull {
                // Vararg parameters need no filler. A missing non-vararg parameter without a
                // default makes the whole call compile to NULL.
                when (it) {
                    is VarargFunctionArgument -> null
                    else -> it.defaultValue?.toGarrovioExpression(invocation.argumentExpressions) ?: return nullCompiled
                }
            }

        val isAggregation = functionName in functionImpls.aggregateFunctions
        // Only aggregates listed as ordered receive the configured orderBy. Every other call gets
        // none.
        val orderByForAggregations = if (isAggregation && functionName in functionImpls.aggregationsWithOrdering)
            aggregationConfig.orderBy
        else emptyList()

        val outerAggregations = mutableMapOf<String, Expression>()
        val targetAggregations = mutableMapOf<String, Expression>()
        var containsTargetField = false
        // Arguments past the declared list, such as extra vararg values, reuse the last
        // parameter's type set. With (sep, vararg parts) and four arguments, indices 2 and 3 use
        // the parts definition.
        val args = (invocation.argumentExpressions + additionalArgs).mapIndexed { index, expression ->
            val currentTypeSet = (argsDef.getOrNull(index) ?: argsDef.last()).typeSet
            // Supplied arguments take their type from exprTypes, and filled defaults take the
            // default's type. A missing type becomes NoType below.
            val type: ExpressionType? = if (index < invocationsArgsSize) {
                exprTypes[expression]
            } else {
                argsDef.getOrNull(index)?.defaultValue?.type
            }

            when {
                // Format options are resolved through the format table
                currentTypeSet.all {
                    // An argument whose allowed types are all date, time or datetime format
                    // options is resolved through the format table.
                    it == EnumType.DateFormatOption ||
                            it == EnumType.TimeFormatOption ||
                            it == EnumType.DateTimeFormatOption

                } -> processFormat(
                    resolveTable,
                    sourceTable,
                    expression,
                    exprTypes,
                    flowSettings,
                    staticReplacements,
                    aggregationConfig,
                    nameGenerator,
                    inOuterAggregation || isAggregation,
                    targetTable
                )

                // Format template options are resolved through the template table
                currentTypeSet.all {
                    // An argument whose allowed types are all format template options is resolved
                    // through the template table.
                    it == EnumType.DateFormatTemplateOption ||
                            it == EnumType.TimeFormatTemplateOption ||
                            it == EnumType.DateTimeFormatTemplateOption
                } -> processFormatTemplate(
                    resolveTable,
                    sourceTable,
                    expression,
                    exprTypes,
                    flowSettings,
                    staticReplacements,
                    aggregationConfig,
                    nameGenerator,
                    inOuterAggregation || isAggregation,
                    targetTable
                )

                else -> toSqlExpressionInner(
                    resolveTable,
                    sourceTable,
                    expression,
                    exprTypes,
                    flowSettings,
                    staticReplacements,
                    aggregationConfig,
                    nameGenerator,
                    inOuterAggregation || isAggregation,
                    targetTable
                )
            } to (type ?: NoType)

        }.map { (arg, type) ->
            containsTargetField = containsTargetField || arg.containsTargetField
            // The aggregation maps of all arguments are merged into this call's maps, and any
            // target-dependent argument sets the flag.
            outerAggregations.putAll(arg.aggregations)
            targetAggregations.putAll(arg.targetAggregations)
            arg.expression to type
        }

        // The return type is inferred from the argument types after defaults have been filled.
        val expectedType = declaration.inferReturnType(args.map { it.second })

        // The orderBy expressions are appended after the real arguments with no column type, so an
        // ordered aggregate receives them as trailing arguments in build.
        val argsWithKnownTypes = buildList(args.size + orderByForAggregations.size) {
            args.forEach { (expr, exprType) -> add(ExpressionWithType(expr, exprType)) }
            orderByForAggregations.forEach { add(ExpressionWithType(it, null as IColumnType?)) }
        }
        // The implementation builds SQL from typed argument expressions. The flow settings are
        // passed in as well.
        val functionExpr = functionImpl.build(argsWithKnownTypes, flowSettings)



        // The branches are checked in order, so the first matching rule decides how the call is
        // surfaced.
        val expression = when {
            // Non-aggregation: cast to the expected type when needed
            !isAggregation -> {
                // A non-aggregate result is cast when the inferred type differs from the declared
                // return type. Array and object results are never cast.
                if (expectedType !is ArrayType && expectedType !is ObjectType && expectedType != declaration.retType) {
                    Cast(functionExpr, expectedType)
                } else {
                    functionExpr
                }
            }

            // If there is a filter, we can calculate aggregation only for this filter
            aggregationConfig.filter != null -> {
                // With a filter configured, the aggregate is wrapped in Filter before any later
                // rule can apply.
                Filter(functionExpr,aggregationConfig.filter)
            }

            // If aggregation was enforced we don't need to create a column for value
            // we can select aggregation directly
            aggregationConfig.enforceAggregation -> functionExpr


            // If we're already in outer aggregation,
            // we should try to calculate aggregation value for target
            inOuterAggregation && containsTargetField -> {
                if(targetTable != null) {
                    // Aggregate over the target table
                    SelectAggregateExpression(targetTable, functionExpr)
                } else {
                    // Without a target table the value is null
                    Null

                }
            }
            // If we're in outer aggregation,
            // we can just calculate aggregation directly
            inOuterAggregation -> {
                // A nested aggregate over source data becomes a select over the source table,
                // which may be null here.
                SelectAggregateExpression(sourceTable, functionExpr)
            }

            // Otherwise register the aggregation as a named column
            // and reference it
            else -> RawExpression(
                expr = nameGenerator("aggregation").let {
                    // At top level the aggregate is stored under a generated name in the matching
                    // map, and the expression becomes a raw column reference. If the generator
                    // returns n, a source aggregate is referenced as AGGREGATIONS.n.
                    val tableName: String
                    // Target-dependent aggregates go to the target map and the TARGET_AGGREGATIONS
                    // prefix, so the caller can compute them against the target data.
                    if(containsTargetField) {
                        targetAggregations[it] = functionExpr
                        tableName = "TARGET_AGGREGATIONS"
                    } else {
                        outerAggregations[it] = functionExpr
                        tableName = "AGGREGATIONS"
                    }
                    "$tableName.$it"
                },
                _columnType = (functionExpr as? ExpressionWithColumnType)?.columnType
            )
        }

        // An aggregate call clears the target flag, because its target dependence has already been
        // handled above. Enclosing expressions therefore do not route through the target path
        // again.
        return CompiledExpression(
            expression = expression,
            aggregations = outerAggregations,
            targetAggregations = targetAggregations,
            containsTargetField = containsTargetField && !isAggregation
        )
    }

    /**
     * Compiles a user function body once and registers it under its signature name, replacing any
     * entry already stored under that name.
     */
    override fun compileUserFunction(
        userFunction: UserFunction,
        flowSettings: FlowSettings
    ) {

        // The body is resolved only against the function's own arguments
        val resolveTable = ResolveTable(
            userFunction.signature.valueParameters.associate {
                // Each parameter resolves to a UserFunctionArgument under its own name. Any other
                // field name in the body is not found and compiles to NULL.
                it.name to ResolveItem(
                    it.name,
                    UserFunctionArgument(it)
                )
            }
        )



        // The body is compiled with no source table. Every parameter not passed here takes the
        // interface's default values.
        val compiledBody = toSqlExpression(
            resolveTable,
            sourceTable = null,
            expr = userFunction.body,
            flowSettings = flowSettings
        )

        // Only the compiled SQL expression of the body is stored. Its aggregation maps and target
        // flag are not kept with the registered function.
        functionImpls.userFunctions[userFunction.signature.name] = UserFunctionImpl(
            CompiledUserFunction(
                userFunction,
                compiledArguments = userFunction.signature.valueParameters.map { UserFunctionArgument(it) },
                compiledBody = compiledBody.expression
            )
        )
    }


}

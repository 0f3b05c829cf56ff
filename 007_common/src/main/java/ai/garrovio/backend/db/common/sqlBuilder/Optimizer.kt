/*
 * Rewrites SQL expression trees into simpler trees meant to be equivalent, before SQL is built
 * from them. optimize runs a fixed list of rules over the tree through applyRule, pass after pass,
 * until one whole pass changes nothing, and then removes the NonNullableColumn markers that
 * constant propagation adds. Each rule takes one node and returns either a replacement or the same
 * node when it does not apply. Constant folding goes through ConstantCalculator, which can refuse
 * a function or return null; the node is then kept. Constant propagation, pushing operators into
 * CASE branches and folding work together: one rule exposes literals that a later rule can fold in
 * the same or the next pass.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.ConstantCalculator
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.SelectAggregateExpression

/**
 * Holds no mutable state; the only field is the fixed set of aggregate names, so the rules can be
 * called from anywhere.
 */
object Optimizer {

    /**
     * Builds the thirteen rules in the order each pass of optimize applies them. Only the concat
     * and arithmetic rules need the calculator, so they are lambdas that capture it; the other
     * entries are OptimizerRulesClosure objects built around this Optimizer. A new list is built
     * on every call.
     */
    fun rules(constantCalculator: ConstantCalculator): List<(Expression) -> Expression> {
        return listOf(
            OptimizerRulesClosure(this),
            { optimizeConcats(constantCalculator, it) }, OptimizerRulesClosure3(this),
            OptimizerRulesClosure4(this), OptimizerRulesClosure5(this), OptimizerRulesClosure6(this),
            OptimizerRulesClosure7(this), OptimizerRulesClosure8(this), OptimizerRulesClosure9(this),
            { optimizeArithmetics(constantCalculator, it) }, OptimizerRulesClosure11(this),
            OptimizerRulesClosure12(this), OptimizerRulesClosure13(this)
        )
    }

    /**
     * Returns a tree on which a full pass of every rule changes nothing, with every
     * NonNullableColumn replaced by its column.
     */
    fun optimize(constantCalculator: ConstantCalculator, expr: Expression): Expression {
        var lastExpr = expr
        var reachedFixedPoint = false
        val rules = rules(constantCalculator)
        while (!reachedFixedPoint) {
            // Within one pass each rule gets the output of the rule before it, so a rewrite by an
            // early rule can be used by a later rule in the same pass.
            val nextExpr = rules.fold(lastExpr) { acc, rule ->
                acc.applyRule(rule)
            }

            // The loop stops only after a whole pass gives a tree that equalTo reports as the same
            // as its input, so whether it ends depends on the rules and equalTo.
            if (nextExpr.equalTo(lastExpr)) {
                reachedFixedPoint = true
            }
            lastExpr = nextExpr
        }
        // NonNullableColumn marks a column that is known to be non-null inside a condition. It is
        // unwrapped here, after the loop, so rules that depend on nullability could see it during
        // the passes and it never leaves optimize.
        lastExpr = lastExpr.applyRule {
            when (it) {
                is NonNullableColumn -> it.column
                else -> it
            }
        }
        return lastExpr
    }

    /**
     * Replaces columns with values known from the surrounding condition. In AND every conjunct
     * holds, so `a = 5 AND a + 1 > b` becomes `a = 5 AND 5 + 1 > b`. In OR the other disjuncts
     * matter only when one disjunct is not true. In a searched CASE, a branch is reached only when
     * its condition is true and every earlier condition was not true. Any other node, including a
     * CASE with a value, is returned unchanged.
     */
    internal fun constantPropagation(tree: Expression): Expression =
        when (tree) {
            is AndOp -> {
                AndOp(traverseAnd(tree.expressions))
            }
            is OrOp -> {
                OrOp(traverseOr(tree.expressions))
            }
            is CaseWhenElse -> {
                if (tree.caseWhen.value == null) {
                    // Facts gathered from earlier branch conditions that failed; they apply to
                    // every later branch and to the else result.
                    val propagateNeq = mutableListOf<Pair<Expression, Expression>>()
                    val list = tree.caseWhen.cases.map { c ->
                        val cond = c.cond
                        // The result of a branch is computed only when its condition is true, so
                        // the conjuncts of the condition can be substituted into the result. The
                        // condition itself is not rewritten here.
                        var result = if (c.cond is AndOp) {
                            traverseAndInCaseBranch((c.cond as AndOp).expressions, c.result)
                        } else {
                            propagatable(c.cond)?.let { propagate(c.result, it) } ?: c.result
                        }
                        // Facts from earlier branches are applied to both the condition and the
                        // result, in the order they were gathered.
                        val res = propagateNeq.fold(cond to result) { acc, neq ->
                            propagate(acc.first, neq) to propagate(acc.second, neq)
                        }
                        // This branch's own condition, after rewriting, gives a fact only for
                        // later branches. For example, with a non-nullable `a`, `WHEN a <> 5 THEN
                        // x WHEN a > 3 THEN y` makes the second condition `5 > 3`.
                        propagatableLater(res.first, true)?.let {
                            propagateNeq += it
                        }
                        // When an OR condition is not true, no disjunct is true, so each disjunct
                        // gives its own fact for later branches.
                        if (res.first is OrOp) {
                            (res.first as OrOp).expressions.forEach {
                                propagatableLater(it, true)?.let {
                                    propagateNeq += it
                                }
                            }
                        }
                        res
                    }
                    // The else result is reached only when no condition was true, so every
                    // gathered fact applies to it.
                    val elseResult = propagateNeq.fold(tree.elseResult) { acc, neq ->
                        propagate(acc, neq)
                    }
                    CaseWhenElse(list, elseResult, tree.caseWhen.value)
                } else tree
            }
            else -> tree
        }

    /**
     * Substitutes the fact from each conjunct, in order, into the branch result. Conjuncts that
     * yield no fact are skipped. The recursion is as deep as the number of conjuncts.
     */
    private fun traverseAndInCaseBranch(conjs: List<Expression>, branchResult: Expression, curArg: Int = 0): Expression {
        if (curArg == conjs.size) return branchResult
        val conj = conjs[curArg]
        val toPropagate = propagatable(conj)
        return if (toPropagate != null) {
            traverseAndInCaseBranch(conjs, propagate(branchResult, toPropagate), curArg + 1)
        } else {
            traverseAndInCaseBranch(conjs, branchResult, curArg + 1)
        }
    }

    /**
     * For each disjunct that yields a fact for when it is not true, rewrites every other disjunct.
     * The rewritten list is passed on, so later disjuncts supply facts in their
     * already-substituted form.
     */
    private fun traverseOr(disjs: List<Expression>, curArg: Int = 0): List<Expression> {
        if (curArg == disjs.size) return disjs
        val disj = disjs[curArg]
        val toPropagate = propagatableLater(disj)
        return if (toPropagate != null) {
            // The source disjunct is kept unchanged so that its fact is not rewritten into a
            // tautology and lost.
            traverseOr(disjs.mapIndexed { i, e -> if (i != curArg) propagate(e, toPropagate) else e }, curArg + 1)
        } else {
            traverseOr(disjs, curArg + 1)
        }
    }

    /**
     * Same as traverseOr but with facts that hold when a conjunct is true. `a = 1 AND b = a AND b
     * < c`: step 0 gives `b = 1`, and step 1 then turns `b < c` into `1 < c`.
     */
    private fun traverseAnd(conjs: List<Expression>, curArg: Int = 0): List<Expression> {
        if (curArg == conjs.size) return conjs
        val conj = conjs[curArg]
        val toPropagate = propagatable(conj)
        return if (toPropagate != null) {
            traverseAnd(conjs.mapIndexed { i, e -> if (i != curArg) propagate(e, toPropagate) else e }, curArg + 1)
        } else {
            traverseAnd(conjs, curArg + 1)
        }
    }

    /**
     * Returns a (key, replacement) pair that holds when e is not true, or null. `a <> 5` gives (a,
     * 5), `a IS NULL` gives a non-null marker for a, and `a IS NOT NULL` gives a null literal.
     * Only a Column or an ExpressionAlias over a Column can be a key.
     */
    private fun propagatableLater(e: Expression, insideOfCase: Boolean = false): Pair<Expression, Expression>? {
        return when (e) {
            is NeqOp -> {
                val v = when {
                    isConst(e.expr1) -> e.expr1
                    isConst(e.expr2) -> e.expr2
                    else -> return null
                }
                val c = when {
                    e.expr1 is Column -> e.expr1
                    e.expr1 is ExpressionAlias && (e.expr1 as ExpressionAlias).delegate is Column -> e.expr1
                    e.expr2 is Column -> e.expr2
                    e.expr2 is ExpressionAlias && (e.expr2 as ExpressionAlias).delegate is Column -> e.expr2
                    else -> return null
                }
                when {
                    // Inside CASE, a NULL condition also falls through to later branches, so a
                    // nullable column would not be known to equal the value there.
                    insideOfCase && c.nullable -> null
                    else -> c to v
                }
            }
            is IsNullOp -> {
                when {
                    e.expr is Column -> e.expr to NonNullableColumn(e.expr as Column)
                    // Here the key is the delegate column, whereas the NeqOp and IsNotNullOp cases
                    // keep the alias itself as the key. Since propagate matches by equalTo, the
                    // key's form decides which occurrences are replaced.
                    e.expr is ExpressionAlias && (e.expr as ExpressionAlias).delegate is Column -> ((e.expr as ExpressionAlias).delegate) to NonNullableColumn((e.expr as ExpressionAlias).delegate as Column)
                    else -> null
                }
            }
            is IsNotNullOp -> {
                when {
                    // The replacement is a null literal typed as the nullable form of the column
                    // type, so the substituted tree keeps the column's type.
                    e.expr is Column -> e.expr to Literal(null, (e.expr as Column).columnType.nullable())
                    e.expr is ExpressionAlias && (e.expr as ExpressionAlias).delegate is Column -> e.expr to Literal(null, ((e.expr as ExpressionAlias).delegate as Column).columnType.nullable())
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * Returns a (key, replacement) pair that holds when e is true, or null. `a = 5` or `5 = a`
     * gives (a, 5), `a IS NULL` gives (a, NULL), and `a IS NOT NULL` gives (a,
     * NonNullableColumn(a)).
     */
    private fun propagatable(e: Expression): Pair<Expression, Expression>? {
        return when (e) {
            is EqOp -> {
                val v = when {
                    isConst(e.expr1) -> e.expr1
                    isConst(e.expr2) -> e.expr2
                    else -> return null
                }
                val c = when {
                    e.expr1 is Column -> e.expr1
                    // An aliased column is keyed by its delegate, so uses of the bare column are
                    // replaced.
                    e.expr1 is ExpressionAlias && (e.expr1 as ExpressionAlias).delegate is Column -> (e.expr1 as ExpressionAlias).delegate
                    e.expr2 is Column -> e.expr2
                    e.expr2 is ExpressionAlias && (e.expr2 as ExpressionAlias).delegate is Column -> (e.expr2 as ExpressionAlias).delegate
                    else -> return null
                } as Column
                c to v
            }
            is IsNullOp -> {
                when {
                    e.expr is Column -> e.expr to Literal(null, (e.expr as Column).columnType.nullable())
                    // Unlike the EqOp case, an aliased IS NULL is keyed by the alias itself.
                    e.expr is ExpressionAlias && (e.expr as ExpressionAlias).delegate is Column -> e.expr to Literal(null, ((e.expr as ExpressionAlias).delegate as Column).columnType.nullable())
                    else -> null
                }
            }
            is IsNotNullOp -> {
                when {
                    e.expr is Column -> e.expr to NonNullableColumn(e.expr as Column)
                    e.expr is ExpressionAlias && (e.expr as ExpressionAlias).delegate is Column -> (e.expr as ExpressionAlias).delegate to NonNullableColumn((e.expr as ExpressionAlias).delegate as Column)
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * Replaces each node that equalTo the key, wherever applyRule reaches it in the expression.
     */
    private fun propagate(expression: Expression, toPropagate: Pair<Expression, Expression>): Expression =
        expression.applyRule { tree ->
            when {
                tree.equalTo(toPropagate.first) -> toPropagate.second
                else -> tree
            }
        }

    /**
     * Looks nodes up through the map, so matching uses the nodes' equals and hashCode rather than
     * equalTo.
     */
    private fun propagate(expression: Expression, toPropagate: Map<Expression, Expression>): Expression =
        expression.applyRule { tree -> toPropagate[tree] ?: tree }

    /**
     * Only a Literal counts as a constant for propagation.
     */
    private fun isConst(e: Expression) = e is Literal

    /**
     * Folds operators whose operands are literals, using constantCalculator. Whenever the
     * calculator returns null, the original node is kept, so a refused or failed evaluation never
     * removes anything.
     */
    private fun optimizeArithmetics(constantCalculator: ConstantCalculator, tree: Expression): Expression =
        when (tree) {
            is Cast -> {
                // The literal is reached through tree.expr.expression, not through tree.expr
                // directly.
                if (tree.expr.expression is Literal) {
                    constantCalculator.cast(tree.expr.expression as Literal, tree.targetType) ?: tree
                } else tree
            }
            is LowerCase -> {
                if (tree.expr is Literal && constantCalculator.evaluates("Lower")) {
                    constantCalculator.callUnary("Lower", tree.expr as Literal) ?: tree
                } else tree
            }
            is UpperCase -> {
                if (tree.expr is Literal && constantCalculator.evaluates("Upper")) {
                    constantCalculator.callUnary("Upper", tree.expr as Literal) ?: tree
                } else tree
            }
            is CustomFunction -> {
                when (tree.expr.size) {
                    1 -> {
                        val arg = tree.expr.first()
                        val argIsNull = arg is Null || (arg is Literal && arg.value == null)
                        when {
                            // sum or avg of a null argument is folded to Null, whatever the case
                            // of the function name.
                            argIsNull && tree.functionName.lowercase() == "sum" -> Null
                            argIsNull && tree.functionName.lowercase() == "avg" -> Null
                            // Any other unary function is folded only if the calculator reports
                            // that it evaluates that name.
                            arg is Literal && constantCalculator.evaluates(tree.functionName) -> {
                                constantCalculator.callUnary(tree.functionName, arg) ?: tree
                            }
                            else -> tree
                        }
                    }
                    2 -> {
                        val arg1 = tree.expr.first()
                        val arg2 = tree.expr.last()
                        if (arg1 is Literal && arg2 is Literal && constantCalculator.evaluates(tree.functionName)) {
                            constantCalculator.callBinary(tree.functionName, arg1, arg2) ?: tree
                        } else tree
                    }
                    else -> tree
                }
            }
            is CustomOperator -> {
                if (tree.expr1 is Literal && tree.expr2 is Literal && constantCalculator.evaluates(tree.operatorName)) {
                    constantCalculator.callBinary(
                        tree.operatorName,
                        tree.expr1 as Literal,
                        tree.expr2 as Literal
                    ) ?: tree
                } else tree
            }
            is ComparisonOp -> {
                // A comparison result equal to trueBooleanLiteral stays true, a result whose value
                // is null stays that null literal, and any other result becomes false.
                if (tree.expr1 is Literal && tree.expr2 is Literal && constantCalculator.evaluates(tree.opSign)) {
                    when (val result = constantCalculator.callComparison(
                        tree.opSign,
                        tree.expr1 as Literal,
                        tree.expr2 as Literal
                    )) {
                        null -> tree
                        trueBooleanLiteral -> trueBooleanLiteral
                        else -> if (result.value == null) result else falseBooleanLiteral
                    }
                } else tree
            }
            is CompoundBooleanOp -> {
                // Evaluates the compound twice, once with each NULL operand taken as true and once
                // as false. If the two results differ, the answer depends on the unknown value and
                // is NULL. For example, true AND NULL gives true, then false, so the result is
                // NULL; false AND NULL gives false both times, so the result is false.
                val exprs: MutableList<Boolean> = mutableListOf()
                val nullsAsFalse: MutableList<Boolean> = mutableListOf()
                var nullLiteral: Literal? = null
                tree.expressions.forEach {
                    if (it is Literal && it.columnType is BooleanColumnType) {
                        if (it.value != null) {
                            exprs += it.value as Boolean
                            nullsAsFalse += it.value as Boolean
                        } else {
                            exprs += true
                            nullsAsFalse += false
                            nullLiteral = it
                        }
                    } else {
                        // Returns from optimizeArithmetics as a whole, so one operand that is not
                        // a boolean literal leaves the compound unchanged.
                        return tree
                    }
                }
                val result = tree.execute(exprs)
                when {
                    // The results can differ only if some operand was NULL, so nullLiteral is set
                    // whenever this case is taken. With several NULLs, the last one is returned.
                    result != tree.execute(nullsAsFalse) -> nullLiteral!!
                    result -> trueBooleanLiteral
                    else -> falseBooleanLiteral
                }
            }
            is ModOp -> {
                if (tree.expr1 is Literal && tree.expr2 is Literal && constantCalculator.evaluates("%")) {
                    constantCalculator.callBinary("%", tree.expr1 as Literal, tree.expr2 as Literal) ?: tree
                } else tree
            }
            is Between -> {
                when {
                    // Only the lower bound is known. `3 BETWEEN 5 AND x` becomes false, and `7
                    // BETWEEN 5 AND x` becomes `7 <= x`. A NULL value or bound makes the result a
                    // NULL boolean.
                    tree.expr is Literal && tree.from is Literal && tree.to !is Literal -> {
                        when {
                            tree.expr.value == null || tree.from.value == null -> Literal(null, booleanColumnType)
                            else -> {
                                when (constantCalculator.callComparison("<", tree.expr, tree.from)) { // literal a < literal b
                                    trueBooleanLiteral -> falseBooleanLiteral // return false
                                    else -> LessEqOp(tree.expr, tree.to) // a <= b
                                }
                            }
                        }
                    }
                    // Only the upper bound is known, which mirrors the case above: `9 BETWEEN x
                    // AND 5` becomes false, and `4 BETWEEN x AND 5` becomes `4 >= x`.
                    tree.expr is Literal && tree.from !is Literal && tree.to is Literal -> {
                        when {
                            tree.expr.value == null || tree.to.value == null -> Literal(null, booleanColumnType)
                            else -> {
                                when (constantCalculator.callComparison(">", tree.expr, tree.to)) { // literal a > literal b
                                    trueBooleanLiteral -> falseBooleanLiteral // return false
                                    else -> GreaterEqOp(tree.expr, tree.from) // a >= b
                                }
                            }
                        }
                    }
                    // All three are literals. `4 BETWEEN 1 AND 5` is true, and `6 BETWEEN 1 AND 5`
                    // is false because 6 > 5.
                    tree.expr is Literal && tree.from is Literal && tree.to is Literal -> {
                        when {
                            tree.expr.value == null || tree.from.value == null || tree.to.value == null -> Literal(null, booleanColumnType)
                            else -> {
                                if (constantCalculator.callComparison(">", tree.expr, tree.to) == trueBooleanLiteral // literal a > literal b
                                    || constantCalculator.callComparison("<", tree.expr, tree.from) == trueBooleanLiteral // literal a < literal c
                                ) {
                                    falseBooleanLiteral
                                } else {
                                    trueBooleanLiteral
                                }
                            }
                        }
                    }
                    else -> tree
                }
            }
            else -> tree
        }

    /**
     * IN over an empty list is false, and NOT IN over an empty list is true.
     */
    internal fun optimizeIn(tree: Expression): Expression =
        when {
            tree is InListOrNotInListOp -> if (tree.list.none()) booleanLiteral(!tree.isInList) else tree
            else -> tree
        }

    /**
     * Folds = and <> between two non-null literals of the same column type by comparing their
     * values with Kotlin equality, so `2 = 2` becomes true. A NULL operand is left for other
     * rules, since such a comparison yields NULL. Other operators are left unchanged.
     */
    internal fun optimizeComparison(tree: Expression): Expression =
        when {
            tree is ComparisonOp -> when {
                tree.expr1 is Literal && tree.expr2 is Literal && tree.expr1.columnType == tree.expr2.columnType
                        && (tree.expr1 as Literal).value != null && (tree.expr2 as Literal).value != null -> with(tree) {
                    when (tree.opSign) {
                        "=" -> { booleanLiteral(((tree.expr1 as Literal).value == (tree.expr2 as Literal).value)) }
                        "<>" -> { booleanLiteral(!((tree.expr1 as Literal).value == (tree.expr2 as Literal).value)) }
                        else -> tree
                    }
                }
                else -> tree
            }
            else -> tree
        }

    internal fun optimizeBoolean(tree: Expression): Expression =
        when (tree) {
            is AndOp -> {
                // True literals cannot change an AND, and duplicate operands are removed through
                // equals. `a AND TRUE AND a` becomes `a`.
                val operands = tree.expressions.filterNot{it is Literal && it.value == true }.distinct()
                when {
                    operands.isEmpty() -> trueBooleanLiteral
                    operands.size == 1 -> operands[0]
                    // The operands are reduced to false only when none is nullable or has side
                    // effects: with NULL, `x AND NOT x` yields NULL rather than false, and
                    // removing an operand with side effects would skip those effects.
                    operands.all { !it.nullable && !it.hasSideEffects } -> when {
                        operands.contains(falseBooleanLiteral) -> falseBooleanLiteral
                        operands.any { other -> operands.any { it.equalTo(NotOp(other)) } } -> falseBooleanLiteral
                        else -> AndOp(operands)
                    }
                    else -> AndOp(operands)
                }
            }
            is OrOp -> {
                // Mirrors AND: false literals and duplicates are dropped, and `x OR NOT x` becomes
                // true only for operands that are neither nullable nor have side effects.
                val operands = tree.expressions.filterNot{it is Literal && it.value == false }.distinct()
                when {
                    operands.isEmpty() -> falseBooleanLiteral
                    operands.size == 1 -> operands[0]
                    operands.all { !it.nullable && !it.hasSideEffects } -> when {
                        operands.contains(trueBooleanLiteral) -> trueBooleanLiteral
                        operands.any { other -> operands.any { it.equalTo(NotOp(other)) } } -> trueBooleanLiteral
                        else -> OrOp(operands)
                    }
                    else -> OrOp(operands)
                }
            }
            is NotOp -> {
                // Moves NOT inward or removes it: double negation, De Morgan for AND and OR, and
                // the complement of each comparison, LIKE, EXISTS, IN-subquery and null test.
                val inner = tree.expr
                when (inner) {
                    is NotOp -> inner.expr
                    is AndOp -> OrOp(inner.expressions.map { NotOp(it) })
                    is OrOp -> AndOp(inner.expressions.map { NotOp(it) })
                    is IsNullOp -> IsNotNullOp(inner.expr)
                    is IsNotNullOp -> IsNullOp(inner.expr)
                    is EqOp -> NeqOp(inner.expr1, inner.expr2)
                    is NeqOp -> EqOp(inner.expr1, inner.expr2)
                    is LessOp -> GreaterEqOp(inner.expr1, inner.expr2)
                    is LessEqOp -> GreaterOp(inner.expr1, inner.expr2)
                    is GreaterOp -> LessEqOp(inner.expr1, inner.expr2)
                    is GreaterEqOp -> LessOp(inner.expr1, inner.expr2)
                    is LikeOp -> NotLikeOp(inner.expr1, inner.expr2)
                    is NotLikeOp -> LikeOp(inner.expr1, inner.expr2)
                    is Exists -> NotExists(inner.query)
                    is NotExists -> Exists(inner.query)
                    is InSubQueryOp -> NotInSubQueryOp(inner.expr, inner.query)
                    is NotInSubQueryOp -> InSubQueryOp(inner.expr, inner.query)
                    is Literal -> {
                        // NOT NULL stays NULL, and a non-boolean literal is left as it is.
                        if (inner.columnType is BooleanColumnType) {
                            if (inner.value == null) inner else booleanLiteral(!(inner.value as Boolean))
                        } else tree
                    }

                    else -> tree
                }
            }
            else -> tree
        }

    /**
     * Removes CASE branches that can never be taken and cuts the CASE off at the first branch that
     * is always taken.
     */
    internal fun optimizeConditionals(tree: Expression): Expression =
        tree.let {
            when (tree) {
                is CaseWhenElse -> {
                    if (tree.caseWhen.value == null) {
                        // A false condition never selects its branch. Conditions are compared with
                        // ==, not equalTo.
                        val cases = tree.caseWhen.cases.filterNot { it.cond == falseBooleanLiteral }
                        when {
                            cases.isEmpty() -> tree.elseResult
                            else -> {
                                // Branches after the first true condition are never reached. `CASE
                                // WHEN c1 THEN r1 WHEN TRUE THEN r2 WHEN c3 THEN r3 ELSE r4`
                                // becomes `CASE WHEN c1 THEN r1 ELSE r2`, and a true first
                                // condition leaves only its result.
                                val i = cases.indexOfFirst { it.cond == trueBooleanLiteral }
                                when (i) {
                                    -1 -> CaseWhenElse(cases.map { it.cond to it.result }, tree.elseResult)
                                    0 -> cases[0].result
                                    else -> CaseWhenElse(cases.subList(0, i).map { it.cond to it.result }, cases[i].result)
                                }
                            }
                        }
                    } else {
                        when {
                            // A CASE on a NULL value matches no WHEN, so the else result is taken.
                            tree.caseWhen.value is Literal && (tree.caseWhen.value as Literal).value == null -> tree.elseResult
                            else -> {
                                // A WHEN NULL branch never matches a value.
                                val cases = tree.caseWhen.cases.filterNot {
                                    it.cond is Literal && (it.cond as Literal).value == null
                                }
                                when {
                                    cases.isEmpty() -> tree.elseResult
                                    else -> {
                                        // The first WHEN that equalTo the value is chosen in the
                                        // same way as a true condition: `CASE 2 WHEN 2 THEN b ...`
                                        // becomes `b`.
                                        val i = cases.indexOfFirst { it.cond.equalTo(tree.caseWhen.value) }
                                        when (i) {
                                            -1 -> CaseWhenElse(cases.map { it.cond to it.result }, tree.elseResult, tree.caseWhen.value)
                                            0 -> cases[0].result
                                            else ->  CaseWhenElse(cases.subList(0, i).map { it.cond to it.result }, cases[i].result, tree.caseWhen.value)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> tree
            }
        }

    // The dialects' names of the aggregate functions of Namespace: an aggregate computes over all the rows, so it
    // cannot move into the branches of a CASE, whose conditions are computed for each row
    private val aggregateFunctionNames = setOf(
        "any_value", "json_agg", "array_agg", "avg", "count", "max", "median", "min", "mode",
        "percentile", "percentile_disc", "stddev_samp", "sum", "var_samp",
    )

    /**
     * False only for a CustomFunction whose lowercased name is an aggregate. Every other node type
     * counts as supported.
     */
    private fun supportedUnaryExpression(e: Expression) =
        !(e is CustomFunction && e.functionName.lowercase() in aggregateFunctionNames)
    private fun supportedBinaryExpression(e: Expression) = supportedUnaryExpression(e)

    /**
     * Moves an operator into the branches of a CASE operand, so that `f(CASE WHEN c THEN 1 ELSE 2
     * END)` becomes `CASE WHEN c THEN f(1) ELSE f(2) END`. This exposes literal operands to
     * folding. The CASE's value is kept, and the other operands are copied into every branch.
     */
    internal fun pushFoldableIntoBranches(tree: Expression): Expression =
        when (tree) {
            is CustomFunction -> {
                when (tree.expr.size) {
                    1 -> {
                        val arg = tree.expr.first()
                        when {
                            // An aggregate over a CASE is not pushed in, because it must see every
                            // row's value.
                            arg is CaseWhenElse && supportedUnaryExpression(tree) -> {
                                val list = arg.caseWhen.cases.map { c ->
                                    c.cond to CustomFunction(tree.functionName, *arrayOf(c.result))
                                }
                                val expression = CustomFunction(tree.functionName, *arrayOf(arg.elseResult))
                                CaseWhenElse(list, expression, arg.caseWhen.value)
                            }
                            else -> tree
                        }
                    }
                    2 -> {
                        val arg1 = tree.expr.first()
                        val arg2 = tree.expr.last()
                        when {
                            // For binary forms only one CASE operand is pushed per application,
                            // starting with the first. Another CASE operand is handled on a later
                            // application.
                            !supportedBinaryExpression(tree) -> tree
                            arg1 is CaseWhenElse -> {
                                val list = arg1.caseWhen.cases.map { c ->
                                    c.cond to CustomFunction(tree.functionName, *arrayOf(c.result, arg2))
                                }
                                val expression = CustomFunction(tree.functionName, *arrayOf(arg1.elseResult, arg2))
                                CaseWhenElse(list, expression, arg1.caseWhen.value)
                            }
                            arg2 is CaseWhenElse -> {
                                val list = arg2.caseWhen.cases.map { c ->
                                    c.cond to CustomFunction(tree.functionName, *arrayOf(arg1, c.result))
                                }
                                val expression = CustomFunction(tree.functionName, *arrayOf(arg1, arg2.elseResult))
                                CaseWhenElse(list, expression, arg2.caseWhen.value)
                            }
                            else -> tree
                        }
                    }
                    else -> tree
                }
            }
            is CustomOperator -> {
                // CustomOperator, ComparisonOp, ModOp and Between are never CustomFunctions, so
                // the supported checks below always pass for them.
                when {
                    !supportedBinaryExpression(tree) -> tree
                    tree.expr1 is CaseWhenElse -> {
                        val list = tree.expr1.caseWhen.cases.map { c ->
                            c.cond to CustomOperator(tree.operatorName, c.result, tree.expr2)
                        }
                        val expression = CustomOperator(tree.operatorName, tree.expr1.elseResult, tree.expr2)
                        CaseWhenElse(list, expression, tree.expr1.caseWhen.value)
                    }
                    tree.expr2 is CaseWhenElse -> {
                        val list = tree.expr2.caseWhen.cases.map { c ->
                            c.cond to CustomOperator(tree.operatorName, tree.expr1, c.result)
                        }
                        val expression = CustomOperator(tree.operatorName, tree.expr1, tree.expr2.elseResult)
                        CaseWhenElse(list, expression, tree.expr2.caseWhen.value)
                    }
                    else -> tree
                }
            }
            is ComparisonOp -> {
                when {
                    !supportedBinaryExpression(tree) -> tree
                    tree.expr1 is CaseWhenElse -> {
                        val list = tree.expr1.caseWhen.cases.map { c ->
                            c.cond to ComparisonOp(c.result, tree.expr2, tree.opSign)
                        }
                        val expression = ComparisonOp(tree.expr1.elseResult, tree.expr2, tree.opSign)
                        CaseWhenElse(list, expression, tree.expr1.caseWhen.value)
                    }
                    tree.expr2 is CaseWhenElse -> {
                        val list = tree.expr2.caseWhen.cases.map { c ->
                            c.cond to ComparisonOp(tree.expr1, c.result, tree.opSign)
                        }
                        val expression = ComparisonOp(tree.expr1, tree.expr2.elseResult, tree.opSign)
                        CaseWhenElse(list, expression, tree.expr2.caseWhen.value)
                    }
                    else -> tree
                }
            }
            is ModOp -> {
                when {
                    !supportedBinaryExpression(tree) -> tree
                    tree.expr1 is CaseWhenElse -> {
                        val list = tree.expr1.caseWhen.cases.map { c ->
                            c.cond to ModOp(c.result, tree.expr2)
                        }
                        val expression = ModOp(tree.expr1.elseResult, tree.expr2)
                        CaseWhenElse(list, expression, tree.expr1.caseWhen.value)
                    }
                    tree.expr2 is CaseWhenElse -> {
                        val list = tree.expr2.caseWhen.cases.map { c ->
                            c.cond to ModOp(tree.expr1, c.result)
                        }
                        val expression = ModOp(tree.expr1, tree.expr2.elseResult)
                        CaseWhenElse(list, expression, tree.expr2.caseWhen.value)
                    }
                    else -> tree
                }
            }
            is Between -> {
                when {
                    !supportedBinaryExpression(tree) -> tree
                    // Between checks the tested expression first, then the lower bound, then the
                    // upper bound.
                    tree.expr is CaseWhenElse -> {
                        val list = tree.expr.caseWhen.cases.map { c ->
                            c.cond to Between(c.result, tree.from, tree.to)
                        }
                        val expression = Between(tree.expr.elseResult, tree.from, tree.to)
                        CaseWhenElse(list, expression, tree.expr.caseWhen.value)
                    }
                    tree.from is CaseWhenElse -> {
                        val list = tree.from.caseWhen.cases.map { c ->
                            c.cond to Between(tree.expr, c.result, tree.to)
                        }
                        val expression = Between(tree.expr, tree.from.elseResult, tree.to)
                        CaseWhenElse(list, expression, tree.from.caseWhen.value)
                    }
                    tree.to is CaseWhenElse -> {
                        val list = tree.to.caseWhen.cases.map { c ->
                            c.cond to Between(tree.expr, tree.from, c.result)
                        }
                        val expression = Between(tree.expr, tree.from, tree.to.elseResult)
                        CaseWhenElse(list, expression, tree.to.caseWhen.value)
                    }
                    else -> tree
                }
            }
            else -> tree
        }

    /**
     * Of two nested case conversions only the outer one matters: UPPER(LOWER(x)) becomes UPPER(x),
     * and LOWER(LOWER(x)) becomes LOWER(x).
     */
    internal fun optimizeCaseConversionExpressions(tree: Expression): Expression =
        when (tree) {
            is UpperCase -> {
                when (tree.expr) {
                    is UpperCase -> UpperCase((tree.expr as UpperCase).expr)
                    is LowerCase -> UpperCase((tree.expr as LowerCase).expr)
                    else -> tree
                }
            }
            is LowerCase -> {
                when (tree.expr) {
                    is UpperCase -> LowerCase((tree.expr as UpperCase).expr)
                    is LowerCase -> LowerCase((tree.expr as LowerCase).expr)
                    else -> tree
                }
            }
            else -> tree
        }

    /**
     * Inlines the elements of a nested Concat with the same separator and merges runs of adjacent
     * literals through constantCalculator.concat. For example, with ',': ['a', 'b', x, Concat(',',
     * 'c', y)] becomes [concat('a', 'b'), x, 'c', y].
     */
    private fun flattenConcatAndGroupLiterals(
        constantCalculator: ConstantCalculator,
        separator: String,
        exprs: Array<Expression>
    ): Array<Expression> {
        val newExprs = mutableListOf<Expression>()
        var acc: Literal? = null

        exprs.forEach { e ->
            when {
                // Elements of the inlined Concat are added as they stand, so a literal among them
                // is not merged with its neighbours here; a later pass can merge them.
                e is Concat && e.separator == separator -> {
                    acc?.let { newExprs += it; acc = null }
                    e.expr.forEach { newExprs += it }
                }
                // acc holds the merged literal for the current run and is written out before the
                // next element that is not a literal.
                e is Literal -> {
                    acc = if (acc == null) {
                        e
                    } else {
                        constantCalculator.concat(acc!!, e, separator)
                    }
                }
                else -> {
                    acc?.let { newExprs += it; acc = null }
                    newExprs += e
                }
            }
        }

        // Writes out a literal run that ends the list.
        acc?.let { newExprs += it }
        return newExprs.toTypedArray()
    }

    private fun optimizeConcats(constantCalculator: ConstantCalculator, tree: Expression): Expression {
        return when (tree) {
            is Concat -> {
                val flattened = flattenConcatAndGroupLiterals(constantCalculator, tree.separator, tree.expr)

                // A single remaining element, for example one merged literal, replaces the Concat
                // itself.
                if (flattened.size == 1) {
                    flattened[0]
                } else {
                    Concat(tree.separator, *flattened)
                }
            }
            else -> tree
        }
    }

    /**
     * A filter over a filtered aggregation becomes one filter whose conditions are joined with
     * AND: FILTER(FILTER(agg, w2), w1) becomes FILTER(agg, w1 AND w2).
     */
    internal fun optimizeFilters(tree: Expression): Expression =
        if (tree is Filter) {
            when (tree.aggregation) {
                is Filter -> Filter((tree.aggregation as Filter).aggregation, and(tree.whereExpr, (tree.aggregation as Filter).whereExpr))
                else -> tree
            }
        } else tree

    internal fun optimizeIsNull(tree: Expression): Expression =
        when (tree) {
            is IsNullOp -> when {
                tree.expr is Literal && (tree.expr as Literal).value == null -> trueBooleanLiteral
                // An expression that cannot be null is never NULL, so the test folds to a
                // constant.
                !tree.expr.nullable -> falseBooleanLiteral
                else -> tree
            }
            is IsNotNullOp -> when {
                tree.expr is Literal && (tree.expr as Literal).value == null -> falseBooleanLiteral
                !tree.expr.nullable -> trueBooleanLiteral
                else -> tree
            }
            else -> tree
        }

    /**
     * Drops null-literal arguments. If the first remaining argument cannot be null, later
     * arguments are never reached and it alone is the result. A single remaining argument is
     * returned directly. When every argument was a null literal, the result is an empty Coalesce.
     */
    internal fun optimizeCoalesce(tree: Expression): Expression =
        if (tree is Coalesce) {
            val newValues = tree.values.filterNot { it is Literal && it.value == null }
            val first = newValues.firstOrNull()
            if ((first == null || first.nullable) && newValues.size != 1) Coalesce(newValues) else newValues.first()
        } else tree

    /**
     * Merges several aggregate selects into one select over their shared table, with the
     * arithmetic done inside it. If any side effect is present, if a node of another kind is met,
     * or if the selects do not all come from exactly one table, the original tree is returned.
     */
    internal fun optimizeAggregateSelects(tree: Expression): Expression {
        if (tree.hasSideEffects) return tree
        val tables = mutableSetOf<Table?>()
        var unapplicable = false
        // Unwrap every aggregate select; only nulls and literals may stand beside them
        val candidate = tree.copyWith {
            when (it) {
                is Null, is Literal -> it
                is SelectAggregateExpression -> {
                    tables.add(it.from)
                    it.expression
                }
                else -> {
                    unapplicable = true
                    it
                }
            }
        }

        // The set holds distinct from tables, so a count other than 1 means either no aggregate
        // select was found or two different tables were used.
        unapplicable = unapplicable || tables.size != 1

        return when {
            unapplicable -> tree
            else -> SelectAggregateExpression(tables.single(), candidate)
        }
    }
}

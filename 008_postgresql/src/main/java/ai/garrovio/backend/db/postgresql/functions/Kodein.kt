/*
 * Builds the PostgreSQL set of function implementations and publishes it through a Kodein module
 * as one entry in a set binding keyed by connector type. Data flows from the module's singleton
 * provider into registerAllFunctionsIfNeeded, which fills the top-level functionsSet with group
 * register calls and registerFunctionImpl. The provider then returns that same set paired with
 * ConnectorType.Postgres. The set is process-wide shared state: every container that imports the
 * module hands out the same HashSet instance, and the emptiness check keeps it from being filled
 * twice.
 */
package ai.garrovio.backend.db.postgresql.functions

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.aggregate.register
import ai.garrovio.backend.db.common.functions.dateTime.register
import ai.garrovio.backend.db.common.functions.math.register
import ai.garrovio.backend.db.common.functions.primitive.AtCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.CoalesceCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IfCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IsMissingCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.IsNullCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.primitive.RowNumCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.register
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.backend.db.postgresql.functions.aggregate.PostgreSQLAggregations
import ai.garrovio.backend.db.postgresql.functions.convert.ArrayToJsonFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToArrayFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToBooleanFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToDateFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToDateTimeFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToDecimalFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToIntegerFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToObjectFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToStringFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.convert.ToTimeFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.DateAdd2FunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.DateDiff2FunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.DateTruncFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.NowFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.datetime.PostgreSQLDateTimes
import ai.garrovio.backend.db.postgresql.functions.datetime.TodayFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.math.PostgreSQLMath
import ai.garrovio.backend.db.postgresql.functions.math.TruncFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.CountMatchesRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.CountMatchesStringFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.EndsWithRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.ExtractFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.FindMatchOfRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.FindMatchOfStringFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.FindMatchesOfRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.FindMatchesOfStringFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.PostgreSQLString
import ai.garrovio.backend.db.postgresql.functions.string.ReplaceRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.ReplaceStringFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.SplitByRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.SplitByStringFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.StartsWithRegexpFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.SubstringDelimiterFunctionImpl
import ai.garrovio.backend.db.postgresql.functions.string.SubstringRegexpDelimiterFunctionImpl
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.aggregation.ArrayFunction
import ai.garrovio.expressions.functions.aggregation.ArrayIfFunction
import ai.garrovio.expressions.functions.aggregation.CountIfFunction
import ai.garrovio.expressions.functions.convert.ArrayToJsonFunction
import ai.garrovio.expressions.functions.convert.ToArrayFunction
import ai.garrovio.expressions.functions.convert.ToBooleanFunction
import ai.garrovio.expressions.functions.convert.ToDateFunction
import ai.garrovio.expressions.functions.convert.ToDateTimeFunction
import ai.garrovio.expressions.functions.convert.ToDecimalFunction
import ai.garrovio.expressions.functions.convert.ToIntegerFunction
import ai.garrovio.expressions.functions.convert.ToObjectFunction
import ai.garrovio.expressions.functions.convert.ToStringFunction
import ai.garrovio.expressions.functions.convert.ToTimeFunction
import ai.garrovio.expressions.functions.datetime.DateAdd2Function
import ai.garrovio.expressions.functions.datetime.DateDiff2Function
import ai.garrovio.expressions.functions.datetime.DateTruncFunction
import ai.garrovio.expressions.functions.datetime.NowFunction
import ai.garrovio.expressions.functions.datetime.TodayFunction
import ai.garrovio.expressions.functions.math.TruncFunction
import ai.garrovio.expressions.functions.primitive.AtFunction
import ai.garrovio.expressions.functions.primitive.CoalesceFunction
import ai.garrovio.expressions.functions.primitive.IfFunction
import ai.garrovio.expressions.functions.primitive.IsMissingFunction
import ai.garrovio.expressions.functions.primitive.IsNullFunction
import ai.garrovio.expressions.functions.primitive.RowNumFunction
import ai.garrovio.expressions.functions.string.CountMatchesRegexpFunction
import ai.garrovio.expressions.functions.string.CountMatchesStringFunction
import ai.garrovio.expressions.functions.string.EndsWithRegexpFunction
import ai.garrovio.expressions.functions.string.ExtractFunction
import ai.garrovio.expressions.functions.string.FindMatchOfRegexpFunction
import ai.garrovio.expressions.functions.string.FindMatchOfStringFunction
import ai.garrovio.expressions.functions.string.FindMatchesOfRegexpFunction
import ai.garrovio.expressions.functions.string.FindMatchesOfStringFunction
import ai.garrovio.expressions.functions.string.ReplaceRegexpFunction
import ai.garrovio.expressions.functions.string.ReplaceStringFunction
import ai.garrovio.expressions.functions.string.SplitByRegexpFunction
import ai.garrovio.expressions.functions.string.SplitByStringFunction
import ai.garrovio.expressions.functions.string.StartsWithRegexpFunction
import ai.garrovio.expressions.functions.string.SubstringDelimiterFunction
import ai.garrovio.expressions.functions.string.SubstringRegexpDelimiterFunction
import ai.garrovio.types.connectors.ConnectorType
import org.kodein.di.DI
import org.kodein.di.inBindSet
import org.kodein.di.singleton

/**
 * Process-wide mutable store shared by every container built from the module below. It is filled
 * by registerAllFunctionsIfNeeded and then handed out by reference rather than copied, so anything
 * added to it later is seen by every consumer of the binding. With HashSet's default load factor
 * of 0.75, the initial capacity of 256 holds up to 192 entries before the table is resized.
 * Because it is public, other code can add to it; if that happens before the first resolution, the
 * emptiness guard skips the whole registration.
 */
val functionsSet = HashSet<FunctionImpl>(256)

/**
 * Other modules import this module to get the PostgreSQL functions. Its only declaration is the
 * single set contribution below, so the function set is built only when that binding is resolved,
 * not when the module is created.
 */
public val postgresqlFunctionsImplModule: DI.Module = DI.Module(
    name = "postgresqlFunctionsImplModule"
) {
    // Adds an element to a set binding of connector-to-functions pairs instead of binding the set
    // directly. Other modules can then contribute their own pairs to the same binding, and a
    // consumer retrieves every contributed pair together as one Set.
    inBindSet<Pair<ConnectorType, Set<FunctionImpl>>> {
        // Contributes exactly one element to the set binding; its value comes from the singleton
        // provider nested inside.
        add {
            // A singleton runs its block once per container, on first retrieval. When several
            // containers import this module, each one runs the block, which is why the fill below
            // is guarded instead of unconditional.
            singleton {
                // Fills the shared set on the first resolution in the process. Later resolutions,
                // in this container or another, find it non-empty and return at once, so
                // registration happens before the pair is built.
                registerAllFunctionsIfNeeded()

                // Pairs the connector type with the shared HashSet itself. The declared type is
                // the read-only Set, but the object is the same mutable instance that functionsSet
                // refers to.
                ConnectorType.Postgres to functionsSet
            }
        }
    }
}

/**
 * Fills functionsSet in one pass, grouped as primitive, math, string, date-time, aggregation and
 * convert. In the math, string, date-time and aggregation groups, a bulk register call on a
 * PostgreSQL helper object runs before the single registerFunctionImpl calls. If an entry compares
 * equal to one already present, HashSet.add keeps the earlier one and drops the later, so this
 * order decides which entry remains only in that case.
 */
private fun registerAllFunctionsIfNeeded() {
    // An empty set means not yet filled, and a non-empty set means done, so after one complete run
    // every later call does nothing. If a registration throws partway, the set is left non-empty:
    // later calls skip the block, and the set keeps only what was added before the failure.
    if (functionsSet.isEmpty()) {
        // PRIMITIVE (WITH SPECIAL IMPLEMENTATIONS FOR DATABASES)

        // Function [AT]
        registerFunctionImpl(
            AtFunction,
            AtCommonFunctionImpl(PostgreSQLFunctionProvider)
        )

        // Function [COALESCE]
        registerFunctionImpl(
            CoalesceFunction,
            CoalesceCommonFunctionImpl
        )

        // Function [IF]
        registerFunctionImpl(
            IfFunction,
            IfCommonFunctionImpl
        )

        // Function [IS_MISSING]
        registerFunctionImpl(
            IsMissingFunction,
            IsMissingCommonFunctionImpl
        )

        // Function [IS_NULL]
        registerFunctionImpl(
            IsNullFunction,
            IsNullCommonFunctionImpl
        )

        // Function [ROW_NUM]
        registerFunctionImpl(
            RowNumFunction,
            RowNumCommonFunctionImpl
        )

        // MATH

        PostgreSQLMath.register(functionsSet)

        // Function [TRUNC]
        registerFunctionImpl(
            TruncFunction,
            TruncFunctionImpl
        )

        // STRING

        PostgreSQLString.register(functionsSet)

        // Function [COUNT_MATCHES_STRING]
        registerFunctionImpl(
            CountMatchesStringFunction,
            CountMatchesStringFunctionImpl
        )

        // Function [COUNT_MATCHES_REGEXP]
        registerFunctionImpl(
            CountMatchesRegexpFunction,
            CountMatchesRegexpFunctionImpl
        )

        // Function [ENDS_WITH_REGEXP]
        registerFunctionImpl(
            EndsWithRegexpFunction,
            EndsWithRegexpFunctionImpl
        )

        // Function [EXTRACT]
        registerFunctionImpl(
            ExtractFunction,
            ExtractFunctionImpl
        )

        // Function [FIND_MATCHES_OF_REGEXP]
        registerFunctionImpl(
            FindMatchesOfRegexpFunction,
            FindMatchesOfRegexpFunctionImpl
        )

        // Function [FIND_MATCHES_OF_STRING]
        registerFunctionImpl(
            FindMatchesOfStringFunction,
            FindMatchesOfStringFunctionImpl
        )

        // Function [FIND_MATCH_OF_REGEXP]
        registerFunctionImpl(
            FindMatchOfRegexpFunction,
            FindMatchOfRegexpFunctionImpl
        )

        // Function [FIND_MATCH_OF_STRING]
        registerFunctionImpl(
            FindMatchOfStringFunction,
            FindMatchOfStringFunctionImpl
        )

        // Function [REPLACE_STRING]
        registerFunctionImpl(
            ReplaceStringFunction,
            ReplaceStringFunctionImpl
        )

        // Function [REPLACE_REGEXP]
        registerFunctionImpl(
            ReplaceRegexpFunction,
            ReplaceRegexpFunctionImpl
        )

        // Function [SPLIT_BY_STRING]
        registerFunctionImpl(
            SplitByStringFunction,
            SplitByStringFunctionImpl
        )

        // Function [SPLIT_BY_REGEXP]
        registerFunctionImpl(
            SplitByRegexpFunction,
            SplitByRegexpFunctionImpl
        )

        // Function [STARTS_WITH_REGEXP]
        registerFunctionImpl(
            StartsWithRegexpFunction,
            StartsWithRegexpFunctionImpl
        )

        // Function [SUBSTRING_DELIMITER]
        registerFunctionImpl(
            SubstringDelimiterFunction,
            SubstringDelimiterFunctionImpl
        )

        // Function [SUBSTRING_REGEXP_DELIMITER]
        registerFunctionImpl(
            SubstringRegexpDelimiterFunction,
            SubstringRegexpDelimiterFunctionImpl
        )

        // DATE-TIME

        PostgreSQLDateTimes.register(functionsSet)

        // Function [DATE_TRUNC]
        registerFunctionImpl(
            DateTruncFunction,
            DateTruncFunctionImpl
        )

        // Function [DATE_ADD2]
        registerFunctionImpl(
            DateAdd2Function,
            DateAdd2FunctionImpl
        )

        // Function [DATE_DIFF2]
        registerFunctionImpl(
            DateDiff2Function,
            DateDiff2FunctionImpl
        )

        // Function [TODAY]
        registerFunctionImpl(
            TodayFunction,
            TodayFunctionImpl
        )

        // Function [NOW]
        registerFunctionImpl(
            NowFunction,
            NowFunctionImpl
        )

        // AGGREGATION (WITH SPECIAL IMPLEMENTATIONS FOR DATABASES)

        PostgreSQLAggregations.register(functionsSet)

        // Function [ARRAY]
        registerFunctionImpl(
            ArrayFunction,
            PostgreSQLAggregations.arrayImpl
        )

        // Function [ARRAY_IF]
        registerFunctionImpl(
            ArrayIfFunction,
            PostgreSQLAggregations.arrayIfImpl
        )

        // Function [COUNT_IF]
        registerFunctionImpl(
            CountIfFunction,
            PostgreSQLAggregations.countIfImpl
        )

        // CONVERT (WITH SPECIAL IMPLEMENTATIONS FOR DATABASES)

        // Function [ARRAY_TO_JSON]
        registerFunctionImpl(
            ArrayToJsonFunction,
            ArrayToJsonFunctionImpl
        )

        // Function [TO_ARRAY]
        registerFunctionImpl(
            ToArrayFunction,
            ToArrayFunctionImpl
        )

        // Function [TO_BOOLEAN]
        registerFunctionImpl(
            ToBooleanFunction,
            ToBooleanFunctionImpl
        )


        // Function [TO_DATE]
        registerFunctionImpl(
            ToDateFunction,
            ToDateFunctionImpl
        )

        // Function [TO_DATE_TIME]
        registerFunctionImpl(
            ToDateTimeFunction,
            ToDateTimeFunctionImpl
        )

        // Function [TO_INTEGER]
        registerFunctionImpl(
            ToIntegerFunction,
            ToIntegerFunctionImpl
        )

        // Function [TO_DECIMAL]
        registerFunctionImpl(
            ToDecimalFunction,
            ToDecimalFunctionImpl
        )

        // Function [TO_OBJECT]
        registerFunctionImpl(
            ToObjectFunction,
            ToObjectFunctionImpl
        )

        // Function [TO_STRING]
        registerFunctionImpl(
            ToStringFunction,
            ToStringFunctionImpl
        )

        // Function [TO_TIME]
        registerFunctionImpl(
            ToTimeFunction,
            ToTimeFunctionImpl
        )
    }
}

/**
 * Wraps one declaration and its implementation into a FunctionImpl. It stores only the
 * declaration's name, not the declaration object, alongside the implementation. Every single
 * registration in the fill above goes through here, while the bulk register calls add to the set
 * on their own.
 */
private fun registerFunctionImpl(functionDeclaration: FunctionDeclaration, functionImpl: FunctionImplBase) {
    // The Boolean result of add is discarded, so a duplicate goes unreported. When an equal
    // FunctionImpl is already present, the set keeps that one and this call changes nothing.
    functionsSet.add(FunctionImpl(functionDeclaration.name, functionImpl))
}

/*
 * Registers PostgreSQL support with Kodein DI. The first module adds a Postgres entry to a shared
 * set of per-connector expression compilers, built from the Postgres function implementations that
 * its imported module supplies. The second module looks up that entry and eagerly builds the
 * design-time ExecutionDB from it.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ConnectorConfig
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.expressions.ExpressionCompilerImpl
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplTable
import ai.garrovio.backend.db.postgresql.functions.postgresqlFunctionsImplModule
import ai.garrovio.backend.db.postgresql.repository.PostgreSQLUserTablesDB
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.eagerSingleton
import org.kodein.di.inBindSet
import org.kodein.di.instance
import org.kodein.di.singleton

val postgresqlModule = DI.Module("postgresqlModule") {

    inBindSet<Pair<ConnectorType, ExpressionCompiler>> {
        add {
            singleton {
                // toMap keeps only the last pair for a repeated connector type. A missing Postgres
                // entry throws IllegalArgumentException when this singleton is first resolved.
                val functionImpls = requireNotNull(
                    instance<Set<Pair<ConnectorType, Set<FunctionImpl>>>>()
                        .toMap()[ConnectorType.Postgres]
                ) { "Function impls for postgresql not found" }
                ConnectorType.Postgres to ExpressionCompilerImpl(
                    FunctionImplTable(functionImpls, instance()),
                    PostgreSQLConstantCalculator,
                    PostgreSQLFunctionProvider,
                    instance(),
                    instance(),
                )
            }
        }
    }

    import(postgresqlFunctionsImplModule)
}

val postgresqlDesignTimeDbModule = DI.Module("designTimeDbModule") {
    // Because this is an eager singleton, it is built when the container starts, so a missing
    // Postgres compiler fails at startup.
    bind<ExecutionDB>() with eagerSingleton {
        val expressionCompiler = requireNotNull(
            instance<Set<Pair<ConnectorType, ExpressionCompiler>>>()
                .toMap()[ConnectorType.Postgres]
        ) { "Expression compiler for postgresql not found" }
        // The embedded flag comes from the shared ConnectorConfig binding.
        val isEmbedded = instance<ConnectorConfig>().isEmbedded
        PostgreSQLUserTablesDB(
            instance<Lifetime>(),
            isEmbedded,
            instance(),
            expressionCompiler,
        )
    }
}

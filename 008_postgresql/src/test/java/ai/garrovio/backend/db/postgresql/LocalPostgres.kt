package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.postgresql.repository.PostgreSQLUserTablesDB
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.tools.lifetime.eternalLifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import kotlinx.coroutines.runBlocking
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The PostgreSQL dialect as the application wires it: the expression compiler from its Kodein registrations, and the
 * user tables database on the local server (127.0.0.1:5432, trust authentication), reached as an outside server
 * (`db.isEmbedded=false`): the application's database `test_garrovio` is created there when missing.
 */
internal object LocalPostgres {
    val di = DI {
        // the sets the dialects add to, as the application declares them
        bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
        bindSet<Pair<ConnectorType, ExpressionCompiler>>()
        bind<FunctionTable>() with singleton { FunctionTable() }
        // Declarations are looked up in the same FunctionTable singleton that is bound above.
        bind<FunctionDeclarationProvider>() with singleton { instance<FunctionTable>() }
        bind<FlowSettingsManager>() with singleton { FlowSettingsManager() }
        import(postgresqlModule)
    }

    /**
     * Resolved on first use; getValue throws when the module registered no compiler for Postgres.
     */
    val compiler: ExpressionCompiler by lazy {
        di.direct.instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap().getValue(ConnectorType.Postgres)
    }

    val userTables: PostgreSQLUserTablesDB by lazy {
        val meta = ConnectorMeta(
            name = "local",
            type = ConnectorType.Postgres,
            username = "postgres",
            host = "127.0.0.1",
            port = 5432,
            params = mapOf("db" to listOf("test")),
        )
        // Lazy, so tests that only compile never reach the server. The first use blocks until the
        // tables exist or are updated.
        PostgreSQLUserTablesDB(eternalLifetime, isEmbedded = false, meta, compiler).also { runBlocking { it.createTablesOrUpdate() } }
    }
}

package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.statements.StatementContext
import ai.garrovio.backend.db.common.sqlBuilder.statements.expandArgs

import io.github.oshai.kotlinlogging.KLogger

import java.sql.PreparedStatement

/**
 * Logger for SQL statements of an entity.
 *
 */
class SqlLogger(private val logger: KLogger, private val entityDescription: () -> String) {
    private val entityDescriptionLazy by lazy {
        entityDescription()
    }

    /**
     * Logs a statement at debug level.
     *
     * @param context The statement context to log.
     */
    fun log(t: Transaction, context: StatementContext) {
        logger.debug { "SQL for $entityDescriptionLazy: ${context.expandArgs(t.db)}" }
    }

    /**
     * Event handler to execute before the statement is executed.
     *
     * @param context The statement context that is about to be executed.
     *
     */
    fun beforeExecution(t: Transaction, context: StatementContext) {
        // No-op
    }

    /**
     * Event handler to execute after the statement failed execution.
     *
     * @param contexts The statement contexts that were executed.
     * @param executedStatement The statement object that was executed.
     *
     */
    fun afterFailedExecution(
        t: Transaction,
        contexts: List<StatementContext>,
        executedStatement: PreparedStatement
    ) {

        contexts.forEach {
            logger.info { "SQL for $entityDescriptionLazy: ${it.expandArgs(t.db)}" }
        }
    }

    /**
     * Event handler to execute after the statement has been executed.
     *
     * @param contexts The statement contexts that were executed.
     * @param executedStatement The statement object that was executed.
     *
     */
    fun afterExecution(t: Transaction, contexts: List<StatementContext>, executedStatement: PreparedStatement) {
        contexts.forEach { log(t, it) }
    }

    /**
     * Event handler to execute before the transaction is committed.
     */
    fun beforeCommit(t: Transaction) {
        // No-op
    }

    /**
     * Event handler to execute after the transaction is committed.
     */
    fun afterCommit() {
        // No-op
    }

    /**
     * Event handler to execute before the transaction is rolled back.
     */
    fun beforeRollback(t: Transaction) {
        // No-op
    }

    /**
     * Event handler to execute after the transaction is rolled back.
     */
    fun afterRollback() {
        // No-op
    }

}

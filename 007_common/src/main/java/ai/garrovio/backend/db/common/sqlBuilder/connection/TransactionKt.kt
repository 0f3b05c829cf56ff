package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.BatchUpdateException
import java.sql.SQLException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

val logger = KotlinLogging.logger {}

const val DEFAULT_TRANSACTION_REPETITION_ATTEMPTS = 3

public suspend inline fun <reified T> transaction(
    db: Database,
    name: String,
    readOnly: Boolean = false,
    outerTransaction: Transaction? = null,
    ignoreErrors: Boolean = false,
    noinline statement: suspend Transaction.() -> T
): T {
    var repetitionAttempts = 0
    var savedException: Exception? = null

    do {
        // this shielded execution provides detached cancellation independent from the application
        // and finishes the current execution step.
        val (result: T?, exception: Exception?) = withContext(NonCancellable) {
            executeTransactionRequest(
                name = name,
                repetitions = repetitionAttempts,
                db = db,
                outerTransaction = outerTransaction,
                readOnly = readOnly,
                ignoreErrors = ignoreErrors,
                statement = statement
            )
        }

        if (exception == null) {
            if (result == null && T::class == Unit::class) {
                return Unit as T
            }
            if (result == null && ignoreErrors) {
                throw IgnoreSQLException("Catch this error in development, no exception or result")
            }
            return result as T
        }

        savedException = exception

        // a failed batch update is not retried
        if (exception.cause is BatchUpdateException) {
            break
        }

        repetitionAttempts++
    } while (repetitionAttempts < DEFAULT_TRANSACTION_REPETITION_ATTEMPTS)

    logger.error(savedException) {
        "SQLTransaction($name) failed ${repetitionAttempts + 1} times without success, abort"
    }
    throw IllegalStateException(
        "SQLTransaction($name) failed ${repetitionAttempts + 1} times without success, abort",
        savedException
    )
}

/**
 * Transaction request that executes a [statement] wrapped in a timeout coroutine.
 *
 * @param name a name of the transaction
 * @param repetitions number of the current try to execute [statement]
 * @param statement a transaction body that is executed in a suspend context
 *
 * @return a pair of result & [Exception]. It's not allowed to have a non-null result and
 * [Exception] simultaneously
 */
public suspend inline fun <reified T> executeTransactionRequest(
    name: String,
    repetitions: Int,
    db: Database,
    outerTransaction: Transaction?,
    readOnly: Boolean = false,
    ignoreErrors: Boolean = false,
    noinline statement: suspend Transaction.() -> T
): Pair<T?, Exception?> {
    if (db.isClosed) {
        logger.warn { "Executable database was closed. Can't execute SQLTransaction($name)" }

        return Pair(null, null)
    }

    logger.debug { "SQLTransaction($name) start, repetitions: $repetitions" }

    val transaction = db.newTransaction(
        name = name,
        readOnly = readOnly,
        outerTransaction = outerTransaction
    )

    return try {
        withTimeout(GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT) {
            val result = transaction.statement()
            transaction.commit()

            logger.debug { "SQLTransaction($name) finished" }

            result
        } to null
    } catch (exception: SQLException) {
        if (ignoreErrors) {
            return Pair(null, null)
        }

        when (exception.cause) {
            is BatchUpdateException -> {
                logger.info(exception) {
                    "SQLTransaction($name) failed, can't execute SQL statement failed: ${exception.message}"
                }
            }

            else -> {
                logger.warn(exception) { "SQLTransaction($name) failed, retry: ${exception.message}" }
            }
        }

        null to exception
    } catch (exception: Exception) {
        if (ignoreErrors) {
            return Pair(null, null)
        }

        logger.error(exception) { "SQLTransaction($name) failed, can't handle exception, abort: ${exception.message}" }

        throw exception
    } finally {
        // close all statements and connection after the current transaction was executed
        // with or without exception
        if (outerTransaction == null) {
            logger.debug { "SQLTransaction($name): close statements and connection" }
            transaction.closeStatementsAndConnection()
        } else {
            logger.debug { "SQLTransaction($name): close statements" }
            transaction.closeStatements()
        }
    }
}

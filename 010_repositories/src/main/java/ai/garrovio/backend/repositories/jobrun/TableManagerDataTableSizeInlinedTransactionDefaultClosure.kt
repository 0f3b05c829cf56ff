package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import java.sql.BatchUpdateException
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Démarre une transaction SQL, asynchrone avec gestion des délais d’attente.
 */
class TableManagerDataTableSizeInlinedTransactionDefaultClosure(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
    private val db: Database,
    private val outerTransaction: Transaction?,
    private val readOnly: Boolean,
    private val ignoreErrors: Boolean,
    private val table: Table,
) : suspend (CoroutineScope) -> Pair<Long?, Exception?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Long?, Exception?> {
        if (db.isClosed) { // vérifie si la connexion à la base de données est fermée avant le démarrage de la transaction
            logger.warn(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x1(name))
            return Pair(null, null)
        }

        logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x2(name, repetitions.get()!!)) // log du démarrage de la transaction avec le numéro de répétition

        val transaction = db.newTransaction(name, readOnly, outerTransaction) // création d’une nouvelle transaction SQL

        try {
            try {
                val result: Long? = withTimeout(
                    GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT,
                    TableManagerDataTableSizeInlinedTransactionDefaultClosure1x3(transaction, name, table), // exécution du corps de la transaction
                )

                if (outerTransaction == null) { // si la transaction n’est pas imbriquée
                    logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x4(name)) // log de fermeture de connexion
                    transaction.closeStatementsAndConnection() // fermeture des déclarations et de la connexion
                } else {
                    logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x5(name)) // sinon, fermeture des déclarations seulement
                    transaction.closeStatements()
                }

                return Pair(result, null) // retourne le résultat de la transaction
            } catch (e: SQLException) { // gestion des erreurs SQL
                if (ignoreErrors) { // si les erreurs doivent être ignorées
                    if (outerTransaction == null) { // si pas de transaction imbriquée
                        logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x6(name)) // log de la fermeture
                        transaction.closeStatementsAndConnection() // fermeture
                    } else {
                        logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x7(name)) // fermeture des déclarations seulement
                        transaction.closeStatements()
                    }
                    return Pair(null, null) // retourne null pour les erreurs ignorées
                }

                if (e.cause is BatchUpdateException) { // détecte si l’erreur est un échec de mise à jour en lot
                    logger.info(e, TableManagerDataTableSizeInlinedTransactionDefaultClosure1x8(name, e))
                } else {
                    logger.warn(e, TableManagerDataTableSizeInlinedTransactionDefaultClosure1x9(name, e)) // log de l’erreur SQL
                }

                if (outerTransaction == null) { // gestion de la fermeture après l’erreur
                    logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x10(name))
                    transaction.closeStatementsAndConnection()
                } else {
                    logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x11(name))
                    transaction.closeStatements()
                }

                return Pair(null, e) // retourne null et l’exception pour propagation
            } catch (e: Exception) { // gestion des autres exceptions
                if (ignoreErrors) { // si les erreurs doivent être ignorées
                    if (outerTransaction == null) { // gestion de la fermeture
                        logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x12(name))
                        transaction.closeStatementsAndConnection()
                    } else {
                        logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x13(name))
                        transaction.closeStatements()
                    }
                    return Pair(null, null) // retourne null sans log d’erreur
                }

                logger.error(e, TableManagerDataTableSizeInlinedTransactionDefaultClosure1x14(name, e)) // log de l’erreur
                throw e // propagation de l’exception
            }
        } catch (failure: Throwable) { // fermeture avant de propager toute autre erreur
            if (outerTransaction == null) {
                logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x15(name))
                transaction.closeStatementsAndConnection()
            } else {
                logger.debug(TableManagerDataTableSizeInlinedTransactionDefaultClosure1x16(name))
                transaction.closeStatements()
            }
            throw failure
        }
    }
}

package ai.garrovio.backend.repositories.jobrun

import java.util.concurrent.atomic.AtomicReference

/**
 * Génère un message d’erreur si une transaction SQL échoue après plusieurs
 * tentatives.
 *
 * @property name nom de la transaction, utilisé pour identifier le message
 *   d’erreur.
 * @property repetitions compteur de répétitions pour suivre le nombre de
 *   tentatives.
 */
class TableManagerDataTableSizeInlinedTransactionDefaultClosure2(
    private val name: String,
    private val repetitions: AtomicReference<Int?>,
) : () -> Any {

    /**
     * Retourne le message d’échec avec le nom de transaction et le nombre de
     * tentatives.
     *
     * @return le message d’échec formaté
     */
    override fun invoke(): String =
        "SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
}

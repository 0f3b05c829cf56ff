/*
 * Builds the abort message for a transaction that keeps failing; a stored count of 2 reads "failed
 * 3 times".
 */
package ai.garrovio.backend.connectors.db.meta

import java.util.concurrent.atomic.AtomicReference

class DatabaseMetaWithConnectorManagerFetcherFetchSampleDataExternalForTypesInlinedTransactionDefaultClosure2(
  private val myName: String,
  private val myRepetitions: AtomicReference<Int?>
) : Function0<Any> {
  public override fun invoke(): Any {
    return "SQLTransaction(" + this.myName + ") failed " + (myRepetitions.get()!! + 1) +
      " times without success, abort"
  }
}

/*
 * Lazily builds an error message naming the method and API URI of a sync server call.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

class JobRunsRepositoryClientClosure20(private val method: String, private val apiUri: String) :
    Function0<Any> {
  override fun invoke(): Any = "Error while calling a sync server: ${method} ${apiUri}"
}

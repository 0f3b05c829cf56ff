/*
 * Builds a one-line description of a call when invoked, such as "POST A during: 2s".
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import kotlin.time.Duration

class FileLinksRepositoryClientCreateOrGetInlinedCallPostOrThrowClosure2(private val duration :Duration, private val method :String, private val apiUri :String) :() -> Any {
	override fun invoke(): Any = "$method $apiUri during: $duration"
}

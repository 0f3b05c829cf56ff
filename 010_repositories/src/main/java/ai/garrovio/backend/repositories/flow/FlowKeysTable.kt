/*
 * Declares the Exposed table flow_key, which has only the integer id primary key it inherits and
 * no columns of its own.
 */
package ai.garrovio.backend.repositories.flow

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object FlowKeysTable : IntIdTable("flow_key")

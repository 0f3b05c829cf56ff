/*
 * Reports an HTTP 409 Conflict when a dataset is still used by flows, counting those flows and
 * their owners.
 */
package ai.garrovio.backend.repositories.dataset.exceptions

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.repositories.flow.FlowInfo
import io.ktor.http.HttpStatusCode

class DriveItemUsedByFlowException(message: String)
  : BackendException(HttpStatusCode.Conflict.value, message) {
  companion object {
    fun create(flows: Set<FlowInfo>): DriveItemUsedByFlowException {
      // A set drops repeat owners: three flows from two owners give 2 users.
      val users = flows.mapTo(hashSetOf()) { it.owner }

      return DriveItemUsedByFlowException(
        "Dataset is used in ${flows.size} flows from ${users.size} users"
      )
    }
  }
}

/*
 * Specializes the generic garbage collector contract for flow job identifiers.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.types.identifiers.FlowJobId

interface FlowJobGarbageCollector : GarbageCollector<FlowJobId>

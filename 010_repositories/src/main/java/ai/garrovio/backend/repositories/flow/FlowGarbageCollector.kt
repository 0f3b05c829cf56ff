/*
 * GarbageCollector specialised to FlowId keys, declaring no members of its own.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.types.identifiers.FlowId

interface FlowGarbageCollector : GarbageCollector<FlowId>

/*
 * Binds the generic garbage collector to job run ids and adds no members.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.types.identifiers.JobRunId

public interface JobRunsGarbageCollector : GarbageCollector<JobRunId>

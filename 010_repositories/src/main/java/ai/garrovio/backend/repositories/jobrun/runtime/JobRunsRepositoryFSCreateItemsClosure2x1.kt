package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to JobRunInfo::withId on the given receiver.
internal class JobRunsRepositoryFSCreateItemsClosure2x1(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    JobRunInfo::class.java,
    "withId",
    "withId(I)Lai/garrovio/backend/repositories/jobrun/runtime/JobRunInfo;",
    0
), Function1<Int, JobRunInfo> {
    override fun invoke(p0: Int): JobRunInfo = (receiver as JobRunInfo).withId(p0)
}

package ai.garrovio.backend.repositories.jobrun.runtime

// Bound reference to JobRunInfo::withId on the given receiver.
internal class JobRunsRepositoryFSCreateItemsClosure2x1(private val receiver: Any?) : Function1<Int, JobRunInfo> {
    override fun invoke(p0: Int): JobRunInfo = (receiver as JobRunInfo).withId(p0)
}

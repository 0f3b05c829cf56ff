package ai.garrovio.backend.repositories.graphmemory.sql

import ai.garrovio.graph.flow.GraphMemory

/** Bound reference to [GraphMemory.withId] on the given memory. */
internal class GraphMemoryRepositorySQLCreateItemsClosure1x1x1(
  private val receiver: GraphMemory
) : (Int) -> GraphMemory {
  override fun invoke(p0: Int): GraphMemory = receiver.withId(p0)
}

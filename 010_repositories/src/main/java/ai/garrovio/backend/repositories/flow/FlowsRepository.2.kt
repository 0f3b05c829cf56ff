package ai.garrovio.backend.repositories.flow

const val recentFlowsCount: Int = 3

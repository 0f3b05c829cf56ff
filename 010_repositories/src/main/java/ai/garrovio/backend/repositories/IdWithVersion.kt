package ai.garrovio.backend.repositories

private class IdWithVersion(val id: Int, val versions: List<Int>)

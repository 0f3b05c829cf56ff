package ai.garrovio.tools.collections

/** Takes at most [limit] elements of this iterator into a new list. */
fun <T> Iterator<T>.toArrayList(limit: Int): ArrayList<T> {
    val result = ArrayList<T>(minOf(limit, 1024))
    while (result.size < limit && hasNext()) result.add(next())
    return result
}

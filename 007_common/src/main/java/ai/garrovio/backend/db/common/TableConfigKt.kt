/*
 * Constants for the default, large and small column sizes.
 */
package ai.garrovio.backend.db.common

// 1 mb - 1
const val DEFAULT_COLUMN_SIZE = 1048575

// 10 mb - 1
const val DEFAULT_LARGE_COLUMN_SIZE = 10485759

/**
 * Exactly 256, not one below a round size like the others.
 */
const val DEFAULT_SMALL_COLUMN_SIZE = 256

/*
 * Extends Throwable rather than Exception, so catch blocks for Exception miss it; cause defaults
 * to null.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

class ReprocessNodeException(override val cause: Throwable? = null) : Throwable()

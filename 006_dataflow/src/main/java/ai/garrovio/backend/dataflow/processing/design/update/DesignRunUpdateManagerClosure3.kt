/*
 * Holds no state and returns the same fixed progress message each call.
 */
package ai.garrovio.backend.dataflow.processing.design.update

class DesignRunUpdateManagerClosure3 : () -> String {
    override fun invoke(): String = "Updating graph declaration..."
}

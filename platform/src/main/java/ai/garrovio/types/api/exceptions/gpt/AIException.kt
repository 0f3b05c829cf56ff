package ai.garrovio.types.api.exceptions.gpt

import ai.garrovio.types.api.exceptions.CommonAppException

/** A failure of a request to the AI model. */
class AIException(message: String, errorCode: Int) : CommonAppException(message, errorCode) {
    companion object {
        const val FAIL_TO_EXECUTE = 7001001

        fun failToExecute(message: String): AIException = AIException(message, FAIL_TO_EXECUTE)
    }
}

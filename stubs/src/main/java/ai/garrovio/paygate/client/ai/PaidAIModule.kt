// Stands in for the paygate's billing of AI requests: a request goes to the model only while
// the stand-in account has paid AI tokens left, which it has not unless a test set it paid.
package ai.garrovio.paygate.client.ai

import ai.garrovio.cloud.services.ai.AI_MODEL_TAG
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.paygate.client.PaygateAccount
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val paidAIModule = DI.Module("paidAIModule") {
    bind<AIService>() with singleton { PaidAIService(instance(tag = AI_MODEL_TAG), instance()) }
}

/** Lets [model] answer while AI tokens are left, and counts the tokens it took. */
class PaidAIService(
    private val model: AIService,
    private val account: PaygateAccount,
) : AIService {
    override suspend fun request(request: AIRequest): AIAnswer {
        account.requireAiTokens()
        return model.request(request).also { account.spendAiTokens(it.usedTokens) }
    }
}

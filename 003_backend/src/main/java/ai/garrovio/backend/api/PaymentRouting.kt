/*
 * Exposes paygate usage, invoice-preview, subscription checkout, cancel and current-subscription
 * operations as HTTP routes under /api/v1/paygate, passing each call to one of two paygate
 * clients. GET handlers take the request id from the call, while POST handlers decode a JSON body
 * and take the id from that body. Every handler wraps the client result in an AppApiResponse
 * success envelope. A CommonAppException becomes an error envelope with the same request id, so
 * either way the response echoes the id it used.
 */
package ai.garrovio.backend.api

import ai.garrovio.backend.common.api.requestId
import ai.garrovio.paygate.client.payments.PaygatePaymentInfoClient
import ai.garrovio.paygate.client.statistics.PaygateTokenStatisticsClient
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.api.exceptions.AppApiException
import ai.garrovio.types.api.exceptions.AppErrorDetails
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.paygate.payments.CreateOrUpdatePaymentSubscriptionRequest
import ai.garrovio.types.paygate.payments.PaymentInvoicePreviewRequest
import ai.garrovio.types.paygate.payments.PaymentSubscriptionCancelRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Extension on Route, so the caller decides where these paths are mounted; the two clients are the
 * only dependencies and no state is kept between requests.
 */
fun Route.paymentRouting(
    paygateTokenStatisticsClient: PaygateTokenStatisticsClient,
    paymentInfoClient: PaygatePaymentInfoClient
) {
    get("/api/v1/paygate/usage") {
        // The id comes from the call rather than from a body, since this GET has no body.
        val requestId = call.requestId
        call.respond(
            message = try {
                AppApiResponse.success(
                    requestId,
                    paygateTokenStatisticsClient.usageRequest(requestId = requestId)
                )
            } catch (e: CommonAppException) {
                // The app exception is converted first because AppErrorDetails.create takes both
                // the converted exception and the original one.
                val apiException = AppApiException.createFromAppException(e)
                AppApiResponse.error(
                    requestId,
                    AppErrorDetails.create(apiException, e)
                )
            }
        )
    }

    get("/api/v1/paygate/usage-enrichment") {
        // Same envelope and error handling as the usage route, but reads enrichment usage instead.
        val requestId = call.requestId
        call.respond(
            message = try {
                AppApiResponse.success(
                    requestId,
                    paygateTokenStatisticsClient.enrichmentUsageRequest(requestId = requestId)
                )
            } catch (e: CommonAppException) {
                val apiException = AppApiException.createFromAppException(e)
                AppApiResponse.error(
                    requestId,
                    AppErrorDetails.create(apiException, e)
                )
            }
        )
    }

    post("/api/v1/paygate/invoice_preview") {
        // receive runs before the try, so a body that fails to decode is not turned into an error
        // envelope by this handler.
        val request = call.receive<PaymentInvoicePreviewRequest>()
        // The id is read from the decoded body, so the response carries whatever id the client
        // sent.
        val requestId = request.requestId

        call.respond(
            message = try {
                // The six pricing fields are passed to the client unchanged; no defaults or
                // validation are applied here.
                AppApiResponse.success(
                    requestId,
                    paymentInfoClient.invoicePreview(
                        requestId = requestId,
                        subscriptionInterval = request.subscriptionInterval,
                        subscriptionPlan = request.subscriptionPlan,
                        aiTokens = request.aiTokens,
                        eltTokens = request.eltTokens,
                        enrichmentTokens = request.enrichmentTokens,
                        teamSeats = request.teamSeats
                    )
                )
            } catch (e: CommonAppException) {
                val apiException = AppApiException.createFromAppException(e)
                AppApiResponse.error(
                    requestId,
                    AppErrorDetails.create(apiException, e)
                )
            }
        )
    }

    post("/api/v1/paygate/subscription-checkout") {
        // Takes the same plan, interval, token and seat fields as the invoice preview, but sends
        // them to the checkout call instead.
        val request = call.receive<CreateOrUpdatePaymentSubscriptionRequest>()
        val requestId = request.requestId

        call.respond(
            message = try {
                AppApiResponse.success(
                    requestId,
                    paymentInfoClient.subscriptionCheckout(
                        requestId = requestId,
                        subscriptionInterval = request.subscriptionInterval,
                        subscriptionPlan = request.subscriptionPlan,
                        aiTokens = request.aiTokens,
                        eltTokens = request.eltTokens,
                        enrichmentTokens = request.enrichmentTokens,
                        teamSeats = request.teamSeats
                    )
                )
            } catch (e: CommonAppException) {
                val apiException = AppApiException.createFromAppException(e)
                AppApiResponse.error(
                    requestId,
                    AppErrorDetails.create(apiException, e)
                )
            }
        )
    }

    post("/api/v1/paygate/subscription-cancel") {
        val request = call.receive<PaymentSubscriptionCancelRequest>()
        // Only the request id from the cancel body is used; the client call receives no other
        // field.
        val requestId = request.requestId

        call.respond(
            message = try {
                AppApiResponse.success(
                    requestId,
                    paymentInfoClient.cancelSubscription(requestId = requestId)
                )
            } catch (e: CommonAppException) {
                val apiException = AppApiException.createFromAppException(e)
                AppApiResponse.error(
                    requestId,
                    AppErrorDetails.create(apiException, e)
                )
            }
        )
    }

    get("/api/v1/paygate/subscription/current") {
        // Like the usage routes, this GET takes its id from the call instead of a body.
        val requestId = call.requestId

        call.respond(
            message = try {
                AppApiResponse.success(
                    requestId,
                    paymentInfoClient.currentSubscription(
                        requestId = requestId
                    )
                )
            } catch (e: CommonAppException) {
                val apiException = AppApiException.createFromAppException(e)
                AppApiResponse.error(
                    requestId,
                    AppErrorDetails.create(apiException, e)
                )
            }
        )
    }
}

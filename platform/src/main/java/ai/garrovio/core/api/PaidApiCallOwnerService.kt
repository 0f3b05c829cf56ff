package ai.garrovio.core.api

/**
 * Tells on whose account an external call paid through the paygate (AI, enrichment) is counted. The
 * application counts every call on the account of the user who runs the flow.
 */
interface PaidApiCallOwnerService

/** Counts paid calls on the account of the user who runs the flow. */
class PaidApiCallOwnerServiceImpl : PaidApiCallOwnerService

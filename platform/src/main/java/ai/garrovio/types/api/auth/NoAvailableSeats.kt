package ai.garrovio.types.api.auth

/** A user cannot join a team whose seats are all taken. */
class NoAvailableSeats : IllegalStateException("The team has no available seats")

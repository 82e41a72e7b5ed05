package tv.garverio.core.store

/** Marks code allowed to mint a [GatePass]. */
annotation class GateIssuer

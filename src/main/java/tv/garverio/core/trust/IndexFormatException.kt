package tv.garverio.core.trust

/** Anything in index.json that the contract does not allow. */
class IndexFormatException(message: String) : Exception(message)

package tv.garverio.core.backup

/** A restore zip the reader won't open; the message says why. */
class RestoreBundleException(message: String) : Exception(message)

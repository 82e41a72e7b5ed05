package tv.garverio.core.model

/** Exception carrying a typed AdbError. */
class AdbException(val error: AdbError) : Exception(error.toString())

package tv.garverio.core.ops

/** How a [ConfigTransport] puts its files on the TV. */
enum class ConfigTransportKind { FILE_OVERLAY, PROVIDER }

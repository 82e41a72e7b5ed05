/*
 * An exception that carries the op that could not be rendered, and the reason why.
 */
package tv.garverio.core.ops

import tv.garverio.core.model.Op

/**
 * The reason is also passed on as the exception message.
 */
class RenderRefused(val op: Op, val reason: String) : Exception(reason)

package tv.garverio.core.session

/** A closeable hold on a session. */
interface SessionHold : AutoCloseable

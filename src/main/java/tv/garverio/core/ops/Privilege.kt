package tv.garverio.core.ops

/** What a plan step is allowed to run as. */
enum class Privilege { READ, PROFILE_STEP, COMMUNITY, TAKEOVER, SESSION_END }

package tv.garverio.core.engine

/** Why a run could not be started. */
enum class StartRefusal { RUN_OPEN, NOT_CONNECTED, WRONG_TV, HASH_MISMATCH, GATE_REQUIRED, GATE_EXPIRED }

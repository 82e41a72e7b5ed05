package tv.garverio.core.model

/** One line of shell text, sent to the TV as it stands. */
data class ShellLine(@property:RawShell val text: String)

package tv.garverio.core.model

/**
 * A remote path under a [RemoteDir]: 1 to 3 segments, each matching [FILE_NAME_RE]
 * and containing no `..`.
 */
data class RemotePath(
    val dir: RemoteDir,
    val segments: List<String>,
) {
    init {
        // An empty list or more than three segments throws IllegalArgumentException, and ".." is
        // rejected even where FILE_NAME_RE allows dots.
        require(segments.size in 1..3 && segments.all { FILE_NAME_RE.matches(it) && ".." !in it })
    }
    /**
     * Example: TMP with ["a", "b"] gives "/data/local/tmp/cleanyourtv/a/b".
     */
    val absolute: String get() = "${dir.path}/${segments.joinToString("/")}"
}

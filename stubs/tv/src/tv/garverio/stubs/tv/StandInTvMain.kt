// A stand-in Android TV for tests and the start command (not part of the app): starts the stand-in
// alone. Arguments: [port (default 5555)] [data file (default stubs/tv/tv.json)] [--deny-new-keys]
package tv.garverio.stubs.tv

import java.nio.file.Path

object StandInTvMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val plain = args.filter { !it.startsWith("--") }
        val port = plain.getOrNull(0)?.toInt() ?: 5555
        val data = plain.getOrNull(1)?.let { Path.of(it) } ?: TvData.DEFAULT_FILE
        val tv = StandInTv(TvData.load(data), port)
        tv.allowNewKeys = "--deny-new-keys" !in args
        tv.start()
        println("stand-in TV ${tv.state.data.props["ro.product.model"]} listening on 127.0.0.1:${tv.port}")
        Runtime.getRuntime().addShutdownHook(Thread { tv.close() })
        Thread.currentThread().join()
    }
}

package tv.garverio.adb.session

import tv.garverio.adb.wire.AdbSigner
import tv.garverio.adb.wire.SocketFactory
import tv.garverio.adb.wire.TlsUpgrader

// Dependencies used to open an ADB link.
class Link(
    val socketFactory: SocketFactory,
    val signer: AdbSigner,
    val tls: TlsUpgrader?,
    val onAwaitingAllow: suspend (fingerprint: String) -> Unit,
)

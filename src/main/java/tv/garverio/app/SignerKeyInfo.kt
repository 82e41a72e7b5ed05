package tv.garverio.app

import tv.garverio.core.flows.KeyInfo

/** Exposes the ADB signer's key details once the signer is ready; empty until then. */
internal class SignerKeyInfo(
  private val signer: DeferredAdbSigner,
) : KeyInfo {
  /**
   * Read on every access rather than cached, so both values fill in once the signer becomes ready.
   */
  override val fingerprint: String get() = signer.readyOrNull()?.fingerprint.orEmpty()
  override val backing: String get() = signer.readyOrNull()?.backing?.name.orEmpty()
  override suspend fun reset() {
    signer.reset()
  }
}

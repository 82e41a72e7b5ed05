/*
 * Confirms the user through the device screen lock and turns a success into a time-limited
 * GatePass. confirm runs on the main thread and returns NotAvailable when no secure lock exists.
 * Otherwise it picks a path by SDK level: a BiometricPrompt on API 29 and up, or the keyguard
 * confirm-credential screen below that. The Activity given to attach is shared state, held weakly.
 * Below API 29 the host must attach an Activity first and forward the activity result to
 * onConfirmCredentialResult, which completes the deferred that keyguardConfirm awaits.
 */
package tv.garverio.android.platform

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.garverio.core.model.TvId
import tv.garverio.core.store.Clock
import tv.garverio.core.store.CredentialGate
import tv.garverio.core.store.GateMethod
import tv.garverio.core.store.GatePass
import tv.garverio.core.store.GateResult

/**
 * Credential gate backed by the device screen lock.
 *
 * API 30+ uses `BiometricPrompt` allowing strong biometrics or the device credential.
 * API 29 uses `BiometricPrompt` with the device credential allowed as fallback.
 * Older versions launch the keyguard confirm-credential Intent from the [attach]ed Activity;
 * if no Activity is attached the gate reports [GateResult.Failed].
 * Without a secure screen lock the gate returns [GateResult.NotAvailable].
 */
class AndroidCredentialGate(
    context: Context,
    private val clock: Clock,
    private val validityMs: Long = 10 * 60 * 1000L,
) : CredentialGate {

    /**
     * The application context outlives any Activity, and it is the prompt context when no Activity
     * is attached or the weak reference has been cleared.
     */
    private val app = context.applicationContext
    /**
     * Held weakly so a destroyed Activity can be collected; get() may then return null, and
     * confirm falls back to the application context or fails below API 29.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Replaced on each keyguardConfirm call and completed from onConfirmCredentialResult.
     */
    private var pendingConfirm: CompletableDeferred<Boolean>? = null
    private val keyguard: KeyguardManager? = app.getSystemService(KeyguardManager::class.java)

    /** Activity used as prompt context and, below API 29, to launch the credential confirmation. */
    fun attach(activity: Activity?) {
        activityRef = activity?.let(::WeakReference)
    }

    /** Wire from the Activity's onActivityResult for `REQUEST_CONFIRM`. */
    fun onConfirmCredentialResult(ok: Boolean) {
        // Completing an absent or already completed deferred has no effect, so a duplicate or
        // unexpected result is ignored.
        pendingConfirm?.complete(ok)
    }

    /**
     * A missing KeyguardManager service counts as no screen lock.
     */
    fun hasScreenLock(): Boolean = keyguard?.isDeviceSecure == true

    private fun pass(tvId: TvId, method: GateMethod): GatePass {
        // With the default validityMs of 600,000 and a clock reading of 1,000, the pass runs from
        // 1,000 to 601,000.
        val now = clock.nowMs()
        return GatePass(tvId, method, now, now + validityMs)
    }

    override suspend fun confirm(tvId: TvId, title: String, subtitle: String): GateResult =
        withContext(Dispatchers.Main) {
            // Even NotAvailable carries a pass, marked with method NONE and the same validity
            // window.
            if (!hasScreenLock()) return@withContext GateResult.NotAvailable(pass(tvId, GateMethod.NONE))
            val activity = activityRef?.get()
            val method = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                prompt(activity ?: app, title, subtitle) {
                    it.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // API 29 has no authenticator flags; allow the device credential as fallback.
                @Suppress("DEPRECATION")
                prompt(activity ?: app, title, subtitle) { it.setDeviceCredentialAllowed(true) }
            } else {
                keyguardConfirm(activity, title, subtitle)
            }
            // A null method covers a prompt error or cancellation, a missing Activity and a
            // missing intent; any non-null method yields Passed.
            if (method == null) GateResult.Failed else GateResult.Passed(pass(tvId, method))
        }

    @Suppress("DEPRECATION")
    private suspend fun prompt(
        ctx: Context,
        title: String,
        subtitle: String,
        configure: (BiometricPrompt.Builder) -> Unit,
    ): GateMethod? = suspendCancellableCoroutine { cont ->
        val cancel = CancellationSignal()
        val builder = BiometricPrompt.Builder(ctx).setTitle(title).setSubtitle(subtitle)
        configure(builder)
        val bp = builder.build()
        bp.authenticate(cancel, ctx.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // authenticationType exists only from API 30, so on API 29 every success maps to
                // BIOMETRIC.
                val method = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL
                ) GateMethod.DEVICE_CREDENTIAL else GateMethod.BIOMETRIC
                // The isActive check keeps a cancelled or already resumed continuation from being
                // resumed again, which would throw.
                if (cont.isActive) cont.resume(method)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Every error, including the user dismissing the prompt, resumes with null, which
                // confirm turns into Failed.
                if (cont.isActive) cont.resume(null)
            }
        })
        // Cancelling the calling coroutine cancels the signal, which dismisses the prompt.
        cont.invokeOnCancellation { cancel.cancel() }
    }

    @Suppress("DEPRECATION")
    private suspend fun keyguardConfirm(activity: Activity?, title: String, subtitle: String): GateMethod? {
        if (activity == null) return null
        // Returns null if the service is missing or no intent is produced.
        val intent = keyguard?.createConfirmDeviceCredentialIntent(title, subtitle) ?: return null
        // The deferred is stored before the launch, so a result that arrives at any point
        // afterwards has something to complete.
        val deferred = CompletableDeferred<Boolean>().also { pendingConfirm = it }
        activity.startActivityForResult(intent, REQUEST_CONFIRM)
        // Suspends until the host calls onConfirmCredentialResult.
        val ok = deferred.await()
        return if (ok) GateMethod.DEVICE_CREDENTIAL else null
    }

    companion object {
        /**
         * The host Activity must match this code in onActivityResult before forwarding the result.
         */
        const val REQUEST_CONFIRM = 4207
    }
}

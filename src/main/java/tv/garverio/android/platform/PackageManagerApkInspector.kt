/*
 * Reads a downloaded APK with the platform package parser and builds ApkInfo from it: package
 * name, version, signer digest plus the method used to get it, the file's SHA-256 and its size.
 * From Android P on it reads signing certificates, and before that the legacy signatures. An
 * unreadable archive, a rejected package name or a null signer gives null.
 */
package tv.garverio.android.platform

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import tv.garverio.core.model.ApkInfo
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Sha256
import tv.garverio.core.trust.ApkInspector

/**
 * Reads a downloaded APK through the platform's own parser. Null is "cannot attest": an APK the
 * parser can't read, an invalid package name, or a signer shape [SignerDigests] refuses.
 */
class PackageManagerApkInspector(context: Context) : ApkInspector {
    private val pm = context.applicationContext.packageManager

    @Suppress("DEPRECATION")
    override fun inspect(blob: BlobRef): ApkInfo? {
        val file = File(blob.path)
        val modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        // GET_SIGNING_CERTIFICATES only exists from API 28, so older releases fall back to the
        // deprecated GET_SIGNATURES.
        val flags = if (modern) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info: PackageInfo = pm.getPackageArchiveInfo(file.path, flags) ?: return null
        // signingInfo can still be null on P or later, and then the legacy branch is used.
        val signing = if (modern) info.signingInfo else null
        val (signer, method) = if (signing != null) {
            // With several signers the current contents signers count; with one signer, its
            // certificate history counts.
            val certs = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
            SignerDigests.fromSigningInfo(signing.hasMultipleSigners(), certs.orEmpty().map { it.toByteArray() }) to
                SignerDigests.METHOD_SIGNING_CERTIFICATES
        } else {
            SignerDigests.fromLegacy(info.signatures.orEmpty().map { it.toByteArray() }) to SignerDigests.METHOD_SIGNATURES_FALLBACK
        }
        val pkg = runCatching { PackageName(info.packageName) }.getOrNull() ?: return null
        // Arguments are evaluated in order, so a null signer returns before the file is hashed.
        return ApkInfo(
            pkg = pkg,
            versionCode = if (modern) info.longVersionCode else info.versionCode.toLong(),
            versionName = info.versionName.orEmpty(),
            signer = signer ?: return null,
            sha256 = sha256(file),
            size = file.length(),
            method = method,
        )
    }

    private fun sha256(file: File): Sha256 {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            // Reads in 64 KiB chunks until read returns -1, so the whole APK is never held in
            // memory.
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return Sha256(SignerDigests.hex(digest.digest()))
    }
}

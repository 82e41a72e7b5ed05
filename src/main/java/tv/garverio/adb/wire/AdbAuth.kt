package tv.garverio.adb.wire

import java.security.SecureRandom

/**
 * Checks that the signer's public key line, fingerprint and signatures agree
 * with [AdbPublicKeyCodec] and [AdbSignature], and that [AuthToken] only
 * accepts tokens of exactly [AdbProtocol.TOKEN_BYTES] bytes.
 */
internal suspend fun AdbSigner.selfTest(): SignerSelfTest {
    val key = try {
        AdbPublicKeyCodec.parseLine(publicKeyLine)
    } catch (e: Exception) {
        return SignerSelfTest.Fail("public key line does not decode: ${e.message}")
    }

    // parseLine keeps only the text before the first space, so a line with any comment still
    // decodes. The comment is therefore checked here.
    if (!publicKeyLine.endsWith(" ${AdbPublicKeyCodec.COMMENT}")) {
        return SignerSelfTest.Fail("public key comment is not ${AdbPublicKeyCodec.COMMENT}")
    }

    // The fingerprint must be derived from the key itself.
    if (fingerprint != AdbPublicKeyCodec.fingerprint(key)) {
        return SignerSelfTest.Fail("fingerprint does not match the public key")
    }

    // A random token that never came out of adbd.
    val token = ByteArray(AdbProtocol.TOKEN_BYTES).also { SecureRandom().nextBytes(it) }
    // Any exception from sign becomes a Fail that names only the exception class, not its message.
    val signature = try {
        sign(AuthToken(token))
    } catch (e: Exception) {
        return SignerSelfTest.Fail("signing failed: ${e::class.java.simpleName}")
    }

    // An RSA-2048 signature is always 256 bytes, the modulus size. Any other length would be
    // rejected before verification is tried.
    if (signature.size != AdbProtocol.RSA_2048_SIGNATURE_BYTES) {
        return SignerSelfTest.Fail("signature is ${signature.size} bytes")
    }

    if (!AdbSignature.verify(key, token, signature)) {
        return SignerSelfTest.Fail("signature does not verify as PKCS#1 v1.5 over " +
            "DigestInfo(SHA-1) and the token")
    }

    // AuthToken's constructor must reject every size but the token size.
    if (runCatching { AuthToken(ByteArray(AdbProtocol.TOKEN_BYTES + 1)) }.isSuccess ||
        runCatching { AuthToken(ByteArray(AdbProtocol.TOKEN_BYTES - 1)) }.isSuccess) {
        return SignerSelfTest.Fail("AuthToken accepts a size other than ${AdbProtocol.TOKEN_BYTES}")
    }

    return SignerSelfTest.Pass
}

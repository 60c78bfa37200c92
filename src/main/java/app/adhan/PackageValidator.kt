package app.adhan

import android.content.pm.PackageManager
import android.os.Build

/**
 * The checks a downloaded package passes before it may be installed over this app.
 */
object PackageValidator {
    /**
     * The flags that bring the signers: GET_SIGNING_CERTIFICATES from API 28, GET_SIGNATURES before.
     */
    @Suppress("DEPRECATION")
    fun packageInfoFlags(sdk: Int): Int =
        if (sdk >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    fun signatureSet(signers: List<String>?, legacy: List<String>?): Set<String> = when {
        !signers.isNullOrEmpty() -> signers.toSet()
        !legacy.isNullOrEmpty() -> legacy.toSet()
        else -> emptySet()
    }

    /**
     * Throws UpdateException with the first failed check's code; returns when all pass.
     */
    fun validate(
        expectedPackage: String,
        archivePackage: String?,
        installedVersion: Long,
        archiveVersion: Long,
        build: Long,
        installedSigners: Set<String>,
        archiveSigners: Set<String>,
        sdk: Int,
        minSdk: Int,
    ) {
        if (archivePackage != expectedPackage) throw UpdateException("PACKAGE_MISMATCH")
        if (archiveVersion != build) throw UpdateException("BUILD_MISMATCH")
        if (archiveVersion <= installedVersion) throw UpdateException("VERSION_NOT_NEWER")
        if (installedSigners.isEmpty() || archiveSigners.isEmpty() || installedSigners != archiveSigners) {
            throw UpdateException("SIGNATURE_MISMATCH")
        }
        if (minSdk > sdk) throw UpdateException("ANDROID_TOO_OLD")
    }
}

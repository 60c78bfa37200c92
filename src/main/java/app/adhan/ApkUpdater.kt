/*
 * Downloads an update APK over HTTPS, checks it against the installed app, and opens the system
 * installer, all in response to Flutter method-channel calls. handleCall handles "start",
 * "cancel", "status" and "install". "start" resets the volatile progress fields and queues
 * downloadApk, which streams into a partial file, validates it and renames it to the cache path
 * that "install" reads later. State moves from "idle" to "downloading" and "verifying", then ends
 * at "ready", "cancelled" or "error". Install validation runs on the same executor, and
 * installRunning blocks every call except "status" until the UI-thread reply clears it.
 */
package app.adhan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException

class ApkUpdater(private val activity: Activity) {

    /**
     * A single thread runs downloads and install validations one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * downloadApk polls this between reads and again before verifying and before committing. A
     * cancel that arrives after the rename does not change the state.
     */
    private val cancelRequested = AtomicBoolean(false)
    /**
     * Set by compareAndSet in "install" and cleared only on the UI thread, by openInstaller or one
     * of the two report methods.
     */
    private val installRunning = AtomicBoolean(false)

    /**
     * Written by the caller in "start" and by the executor thread in downloadApk, so it is
     * volatile for "status" readers.
     */
    @Volatile private var state = "idle"
    @Volatile private var received = 0L
    /**
     * Stays -1 until the headers arrive, and remains -1 when the server sends no length.
     */
    @Volatile private var total = -1L
    @Volatile private var errorCode: String? = null
    /**
     * Set in "start" before the task is submitted. validateApk later reads it on the executor as
     * the expected build.
     */
    private var build = 0L

    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        // While validation runs, even "cancel" is refused.
        if (installRunning.get() && call.method != "status") {
            result.error("INSTALL_BUSY", "Installer validation already running", null)
            return
        }
        when (call.method) {
            "start" -> {
                // A finished, cancelled or failed download may be restarted. Restarting deletes
                // any ready APK.
                if (state == "downloading" || state == "verifying") {
                    result.error("BUSY", "Download already running", null)
                    return
                }
                // A missing url becomes an empty string, which has no scheme and fails the origin
                // check.
                val url = call.argument<String>("url") ?: ""
                val uri = Uri.parse(url)
                val expected = Uri.parse(call.argument<String>("origin") ?: "")
                // Only plain HTTPS URLs on the same host and port as the HTTPS origin are accepted.
                val validOrigin = uri.scheme == "https"
                    && uri.host.orEmpty().isNotEmpty()
                    && uri.host == expected.host
                    && uri.port == expected.port
                    && uri.userInfo.isNullOrEmpty()
                    && expected.scheme == "https"
                if (!validOrigin) {
                    result.error("INVALID_ORIGIN", "Direct HTTPS owner download required", null)
                    return
                }
                // Dart may send Int or Long, hence Number. A missing value becomes 0 and is
                // rejected.
                val requested = call.argument<Number>("build")?.toLong() ?: 0L
                if (requested <= 0L) {
                    result.error("INVALID_BUILD", "Invalid update build", null)
                    return
                }
                build = requested
                cancelRequested.set(false)
                // Reset before queuing, so a status poll right after success sees "downloading"
                // with zero counts.
                state = "downloading"; received = 0; total = -1; errorCode = null
                executor.execute { downloadApk(url) }
                result.success(null)
            }
            "cancel" -> {
                // Only raises the flag and always succeeds. A running download notices it at its
                // next check.
                cancelRequested.set(true)
                result.success(null)
            }
            "status" -> result.success(mapOf(
                "status" to state, "received" to received,
                "total" to total, "error" to errorCode,
            ))
            "install" -> if (state != "ready" || !apkFile().isFile) {
                result.error("NOT_READY", "Download not ready", null)
            } else if (!installRunning.compareAndSet(false, true)) {
                result.error("INSTALL_BUSY", "Installer already running", null)
            } else {
                // The cached file is revalidated because it may have changed since the download.
                executor.execute {
                    try {
                        validateApk(apkFile())
                        // The reply goes through the UI thread, where Flutter requires
                        // MethodChannel results.
                        activity.runOnUiThread { openInstaller(result) }
                    } catch (e: UpdateException) {
                        activity.runOnUiThread { reportValidationFailure(result, e) }
                    } catch (_: Exception) {
                        activity.runOnUiThread { reportInstallFailure(result) }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun downloadApk(raw: String) {
        // The partial file sits beside the final file, so renameTo stays within one directory.
        val partial = File(apkFile().parentFile, "player-update.partial.apk")
        var connection: HttpURLConnection? = null
        try {
            apkFile().parentFile?.mkdirs()
            // Deleting first means a failed run never leaves an older ready APK behind.
            apkFile().delete(); partial.delete()
            connection = (URL(raw).openConnection() as HttpURLConnection).apply {
                // With redirects off, a 302 is not followed and becomes error "HTTP_302".
                instanceFollowRedirects = false; useCaches = false
                connectTimeout = 20_000; readTimeout = 30_000
            }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw UpdateException("HTTP_$code")
            }
            // When total is -1, the space and completeness checks are skipped, and only the
            // running 350 MiB limit applies.
            total = connection.contentLengthLong
            // Largest accepted update (350 MiB).
            val limit = 350L * 1024 * 1024
            if (total > limit) throw UpdateException("FILE_TOO_LARGE")
            // Require 8 MiB of headroom beyond the announced size.
            if (total > 0L
                && apkFile().parentFile?.usableSpace.orZero() < total + 8L * 1024 * 1024
            ) {
                throw UpdateException("NOT_ENOUGH_SPACE")
            }
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancel is checked only between reads, so a stalled read ends only with
                        // data or the 30 s read timeout.
                        if (cancelRequested.get()) throw InterruptedException()
                        val count = input.read(buffer); if (count < 0) break
                        output.write(buffer, 0, count); received += count
                        // The check follows the write, so at most one 64 KiB buffer past the limit
                        // is written before aborting.
                        if (received > limit) throw UpdateException("FILE_TOO_LARGE")
                    }
                }
            }
            // This catches both short and long bodies against the announced length.
            if (total > 0L && received != total) throw UpdateException("DOWNLOAD_INCOMPLETE")
            if (cancelRequested.get()) throw InterruptedException()
            state = "verifying"
            // The partial file is validated before the rename, so the ready path only ever holds a
            // file that passed this check.
            validateApk(partial)
            if (cancelRequested.get()) throw InterruptedException()
            // renameTo reports failure by returning false, not by throwing.
            if (!partial.renameTo(apkFile())) throw UpdateException("FILE_COMMIT_FAILED")
            state = "ready"
        } catch (_: InterruptedException) {
            // Every failure path deletes the partial file. The final APK was deleted at the start,
            // so no APK remains afterwards.
            state = "cancelled"; partial.delete()
        } catch (e: UpdateException) {
            errorCode = e.code; state = "error"; partial.delete()
        } catch (_: SSLException) {
            errorCode = "TLS_FAILED"; state = "error"; partial.delete()
        } catch (_: SocketTimeoutException) {
            errorCode = "DOWNLOAD_TIMEOUT"; state = "error"; partial.delete()
        } catch (_: Exception) {
            errorCode = "DOWNLOAD_IO_FAILED"; state = "error"; partial.delete()
        } finally { connection?.disconnect() }
    }

    /**
     * The same path is used for the download target, the install check and the FileProvider URI.
     */
    private fun apkFile(): File =
        File(activity.cacheDir, "updates/player-update.apk")

    private fun validateApk(file: File) {
        val pm = activity.packageManager
        val flags = PackageValidator.packageInfoFlags(Build.VERSION.SDK_INT)
        // A null result means the archive could not be parsed.
        val archive = pm.getPackageArchiveInfo(file.path, flags) ?: throw UpdateException("INVALID_APK")
        val installed = pm.getPackageInfo(activity.packageName, flags)
        // longVersionCode exists from API 28 on. Older releases only expose the int versionCode.
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION") archive.versionCode.toLong()
        }
        val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installed.longVersionCode
        } else {
            @Suppress("DEPRECATION") installed.versionCode.toLong()
        }
        // Compares the package names, the installed and archive versions, the requested build,
        // both signer sets and the SDK levels. An UpdateException from here reaches the catch of
        // whichever caller ran validateApk. A missing applicationInfo counts as minSdk 24.
        PackageValidator.validate(
            activity.packageName, archive.packageName, installedVersion,
            archiveVersion, build, getSigningHashes(installed),
            getSigningHashes(archive), Build.VERSION.SDK_INT,
            archive.applicationInfo?.minSdkVersion ?: 24,
        )
    }

    private fun getSigningHashes(info: PackageInfo): Set<String> {
        // From API 28 on, both the signingInfo signers and the legacy signatures are handed to
        // signatureSet. On older releases only the legacy list is passed.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }
        } else {
            null
        }
        @Suppress("DEPRECATION")
        val legacy = info.signatures?.map { it.toCharsString() }
        return PackageValidator.signatureSet(signers, legacy)
    }

    private fun openInstaller(result: MethodChannel.Result) {
        try {
            // Without install permission, this opens the settings screen and returns
            // "permission_required". Dart must call "install" again, which validates the file
            // again.
            val response = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.packageManager.canRequestPackageInstalls()
            ) {
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ))
                "permission_required"
            } else {
                val uri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.updates", apkFile(),
                )
                // The read grant lets the installer open the private cache file through the
                // content URI.
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
                "installer_opened"
            }
            result.success(response)
        } catch (_: Exception) {
            result.error("INSTALL_FAILED", "Unable to open installer", null)
        } finally {
            // Cleared in finally so that both success and failure allow a later "install" call.
            installRunning.set(false)
        }
    }

    private fun reportValidationFailure(result: MethodChannel.Result, error: UpdateException) {
        installRunning.set(false)
        result.error(error.code, "Update validation failed", null)
    }

    private fun reportInstallFailure(result: MethodChannel.Result) {
        installRunning.set(false)
        result.error("INSTALL_FAILED", "Unable to open installer", null)
    }
}

/**
 * An unknown usable-space value counts as zero, which makes the space check fail.
 */
private fun Long?.orZero(): Long = this ?: 0L

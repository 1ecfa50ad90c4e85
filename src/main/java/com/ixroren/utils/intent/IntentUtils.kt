/*
 * Creates intents that send or view a file, and one that opens this app's settings page. File URIs
 * come from createShareFileUri. From KitKat up it returns a FileProvider content URI and adds a
 * read grant to the intent it is given. Below KitKat it returns a plain file URI. The provider
 * authority is the package name followed by ".file", and getUriForFile needs a provider registered
 * under that authority.
 */
package com.ixroren.utils.intent

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.content.FileProvider
import java.io.File

object IntentUtils {

    private var PACKAGE_URI_PREFIX = "package:"

    fun createFileSendIntent(context: Context, file: File): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        // The URI is made against this same intent so that the read-grant flag ends up on it. No
        // MIME type is set here, so callers set their own.
        intent.putExtra(Intent.EXTRA_STREAM, createShareFileUri(context, file, intent))
        return intent
    }

    fun createFileViewIntent(context: Context, file: File, contentType: String?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri = createShareFileUri(context, file, intent)
        if (contentType != null) {
            intent.setDataAndType(fileUri, contentType)
        } else {
            // With no type given, the content resolver is asked for the URI's MIME type, which may
            // come back null.
            intent.setDataAndType(fileUri, context.contentResolver.getType(fileUri))
        }
        return intent
    }

    fun createAppSettingsIntent(context: Context): Intent {
        // For package name "a.b", the data URI is "package:a.b".
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(PACKAGE_URI_PREFIX + context.packageName))
    }

    @Suppress("unused")
    fun createShareFileUri(context: Context, file: File, intent: Intent): Uri {
        val uri:Uri
        // The version check picks the URI scheme: content URI from KitKat up, file URI below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uri = createShareFileUriKitKat(context, file, intent)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun createShareFileUriKitKat(context: Context, file: File, shareIntent: Intent): Uri {
        val uri = FileProvider.getUriForFile(context, getFileAuthority(context), file)
        // The flag is added to the caller's intent as a side effect. Without it, the receiving app
        // cannot read the content URI.
        shareIntent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
        return uri
    }

    private fun getFileAuthority(context: Context): String {
        // For package "a.b", the authority is "a.b.file".
        return context.packageName + ".file"
    }

    private fun extractUris(intent: Intent): Iterable<Uri> {
        val action = intent.action
        if (Intent.ACTION_SEND == action) {
            return getUri(intent)
        } else if (Intent.ACTION_SEND_MULTIPLE == action) {
            return getUris(intent)
        }
        return emptyList()
    }

    private fun extractText(intent: Intent): String? {
        val action = intent.action
        if (Intent.ACTION_SEND != action && Intent.ACTION_SEND_MULTIPLE != action) {
            return null
        }
        return intent.getStringExtra(Intent.EXTRA_TEXT)
    }

    private fun getUri(intent: Intent): Iterable<Uri> {
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        return if (uri == null) emptyList() else listOf(uri)
    }

    private fun getUris(intent: Intent): Iterable<Uri> {
        val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        return uris ?: emptyList()
    }
}

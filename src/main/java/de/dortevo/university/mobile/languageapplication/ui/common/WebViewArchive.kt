/*
 * Keeps offline copies of web pages as MHT archives in the app's private files directory, one file
 * per URL, named from the URL's path segments. archiveUrl loads the page in an off-screen WebView,
 * which saves the archive once loading finishes without errors. isArchiveValid checks a stored
 * file and deletes it if it still holds a loading view, and getArchiveFilePath rewrites a stored
 * file in place and returns a file URL for it. Every WebView created is kept in a shared list
 * until destroy tears them all down and turns later archiving off.
 */
package de.dortevo.university.mobile.languageapplication.ui.common

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class WebViewArchive {
  /**
   * Added to every archive name, so all methods here resolve the same file for a given URL.
   */
  private val WEB_ARCHIVE_EXTENSION = ".mht"
  private val views = mutableListOf<WebView>()
  /**
   * The Long literal keeps the product from overflowing Int: 30 days is 2,592,000,000 ms, above
   * Int.MAX_VALUE.
   */
  private val thirtyDaysInMillis = 30 * 24 * 60 * 60 * 1000L
  /**
   * Checked by archiveUrl and by the page callback, so pages still loading after destroy are not
   * saved.
   */
  private var isAlive = true

  fun destroy() {
    // Cleared first, so any onPageFinished that runs during teardown skips saving.
    isAlive = false
    views.forEach { webView ->
      webView.apply {
        removeAllViews()
        clearHistory()
        clearCache(true)
        loadUrl("about:blank")
        onPause()
        removeAllViews()
        pauseTimers()
        destroy()
      }
    }
    views.clear()
  }

  fun archiveUrl(context: Context?, urlToSave: String) {
    if (!isAlive) return
    if (context == null) return
    // Only archives that are missing or older than thirty days are fetched again.
    if (!isArchiveOld(context, urlToSave)) return
    val fileName = urlFileName(urlToSave)
    val webViewDefault = WebView(context)
    webViewDefault.loadUrl(urlToSave)
    // Kept so destroy can release this WebView later.
    views.add(webViewDefault)
    val webSettings = webViewDefault.settings
    webSettings.apply {
      javaScriptEnabled = true
      cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
      databaseEnabled = true
      domStorageEnabled = true
      allowContentAccess = true
      allowFileAccess = true
      javaScriptCanOpenWindowsAutomatically = true
    }
    webViewDefault.webViewClient = object : WebViewClient() {
      // Any failed resource, even a sub-resource, blocks saving this page.
      private var errorFlag: Boolean = false
      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
      ) {
        super.onReceivedError(view, request, error)
        errorFlag = true
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Save the web page when it finishes loading
        if (!errorFlag && view != null && isAlive) {
          view.saveWebArchive(
            File(
              view.context.filesDir,
              fileName + WEB_ARCHIVE_EXTENSION
            ).path, false, null
          )
        }
      }
    }
  }

  fun isArchiveValid(context: Context, url: String): Boolean {
    val fileName = urlFileName(url)
    val file = File(context.filesDir, fileName + WEB_ARCHIVE_EXTENSION)
    if (!file.exists()) return false
    //we look for the loading view, which marks an incomplete archive
    context.openFileInput(fileName + WEB_ARCHIVE_EXTENSION).bufferedReader().use {
      // Quoted-printable soft line breaks are removed first, so a marker split across lines is
      // still found.
      it.readText()
    }.replace("=\r\n", "").contains("\"loading-container\">").let {
      val isWrong = it
      //if file is broken we need to delete it
      if (isWrong) deleteArchive(context, url)
      return !isWrong
    }
  }

  fun getArchiveFilePath(context: Context, url: String): String {
    val file = File(context.filesDir, urlFileName(url) + WEB_ARCHIVE_EXTENSION)
    // Throws if the archive does not exist, so callers should check isArchiveValid first.
    val text = context.openFileInput(urlFileName(url) + WEB_ARCHIVE_EXTENSION).bufferedReader().use {
      it.readText()
    }
      .replace("=3D\r\n", "=")
      .replace("=3D", "=")
      .replace("=\r\n", "")

    var updatedText = text

    val indexOfCookieBannerTagBeginning = updatedText.indexOf("<aup-cookies-banner", 0, false)
    val indexOfCookieBannerTagClosing = updatedText.indexOf("</aup-cookies-banner>", 0, false)
    // Cuts from the first opening tag through the end of the first closing tag, but only if both
    // are present.
    if (indexOfCookieBannerTagBeginning != -1 && indexOfCookieBannerTagClosing != -1) {
      updatedText = StringBuilder(updatedText).delete(
        indexOfCookieBannerTagBeginning,
        indexOfCookieBannerTagClosing + "</aup-cookies-banner>".length
      ).toString()
    }
    // Overwrites the archive with the decoded, stripped text, so later calls read this version.
    file.writeText(updatedText)
    return "file://" + file.path
  }

  private fun deleteArchive(context: Context, url: String) {
    val fileName = urlFileName(url)
    val file = File(context.filesDir, fileName + WEB_ARCHIVE_EXTENSION)
    if (file.exists()) {
      file.delete()
    }
  }

  private fun isArchiveOld(context: Context, url: String): Boolean {
    val fileName = urlFileName(url)
    val file = File(context.filesDir, fileName + WEB_ARCHIVE_EXTENSION)
    // Example: a file saved 31 days ago gives about 2,678,400,000 ms, above the limit, so it
    // counts as old.
    return System.currentTimeMillis() - file.lastModified() > thirtyDaysInMillis || !file.exists()
  }

  private fun urlFileName(urlToSave: String): String {
    // A path "/lessons/unit1/page" gives "lessons_unit1_page"; the host and query are not part of
    // the name.
    return Uri.parse(urlToSave).pathSegments.joinToString("_")
  }
}

/*
 * Sends links tapped inside a WebView to outside apps instead of letting the WebView load them,
 * and shows a progress bar while a page loads. The client's URL hook picks a handler by scheme
 * prefix: tel, mailto, callto, intent or market, and http. Web links are then split by host into
 * YouTube, Instagram, Rutube or a generic VIEW intent. Intent-style URIs are parsed, stripped of
 * any explicit target and marked browsable before launch. Every launch happens only when the
 * context is an AppCompatActivity, and caught failures go to Logger2.
 */
package app.format

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.logging.Logger2
import java.net.URISyntaxException

object UrlOpener {
	@JvmStatic
	fun createWebViewClient(progressBar: ProgressBar?, context: Context?): WebViewClient = object : WebViewClient() {
		@Suppress("OverridingDeprecatedMember")
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			// Prefixes are tested in order, and "mailto" is matched without its colon.
			if (url.isNotEmpty() && context != null) {
				val loggingProvider = Logger2.getInstance()

				if (url.startsWith("tel:")) {
					dialPhone(context, url)
				} else if (url.startsWith("mailto")) {
					sendEmail(context, url)
				} else if (url.startsWith("callto:")) {
					openCallto(context, url, loggingProvider)
				} else if (url.startsWith("intent") || url.startsWith("market")) {
					openIntentUri(context, url, loggingProvider)
				} else if (url.startsWith("http")) {
					openUrl(context, url, loggingProvider)
				}

				return true
			}

			return false
		}

		override fun onPageFinished(view: WebView?, url: String?) {
			super.onPageFinished(view, url)
			progressBar?.visibility = View.GONE
		}

		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			progressBar?.visibility = View.VISIBLE
		}
	}

	@JvmStatic
	fun openUrl(context: Context, url: String, loggingProvider: Logger2) {
		if (url.startsWith("https://www.youtube.com") || url.startsWith("https://youtu.be")) {
			openYoutube(context, url, loggingProvider)
			return
		}

		if (url.startsWith("https://instagram.com")) {
			openInstagram(context, url, loggingProvider)
			return
		}

		if (url.startsWith("https://rutube.ru")) {
			openRutube(context, url, loggingProvider)
			return
		}

		try {
			val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			// For any other kind of Context nothing is launched and nothing is logged.
			if (context is AppCompatActivity) {
				context.startActivity(i)
			}
		} catch (e: Exception) {
			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun openYoutube(context: Context, url: String, loggingProvider: Logger2) {
		try {
			val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			// Pinning the package means that without the YouTube app startActivity throws; the
			// exception is logged and no browser fallback follows.
			i.setPackage("com.google.android.youtube")
			if (context is AppCompatActivity) {
				context.startActivity(i)
			}
		} catch (e: Exception) {
			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun openRutube(context: Context, url: String, loggingProvider: Logger2) {
		try {
			// The installed app's launch intent is reused with its action and data replaced; a
			// null result means the app is missing, so a plain VIEW intent is used.
			val intent = context.applicationContext
				.packageManager
				.getLaunchIntentForPackage("ru.rutube.app")

			if (intent != null) {
				intent.action = Intent.ACTION_VIEW
				intent.data = Uri.parse(url)
				if (context is AppCompatActivity) {
					context.startActivity(intent)
				}
			} else {
				val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				if (context is AppCompatActivity) {
					context.startActivity(i)
				}
			}
		} catch (e: Exception) {
			// The fallback is launched before logging, outside any try.
			val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			if (context is AppCompatActivity) {
				context.startActivity(i)
			}

			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun openInstagram(context: Context, url: String, loggingProvider: Logger2) {
		try {
			// Same flow as openRutube, but for the Instagram package.
			val mIntent = context.applicationContext
				.packageManager
				.getLaunchIntentForPackage("com.instagram.android")

			if (mIntent != null) {
				mIntent.action = Intent.ACTION_VIEW
				mIntent.data = Uri.parse(url)
				if (context is AppCompatActivity) {
					context.startActivity(mIntent)
				}
			} else {
				val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				if (context is AppCompatActivity) {
					context.startActivity(i)
				}
			}
		} catch (e: Exception) {
			val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			if (context is AppCompatActivity) {
				context.startActivity(i)
			}

			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun openIntentUri(context: Context, url: String, loggingProvider: Logger2) {
		// конвертируем в Intent
		@Suppress("DEPRECATION")
		try {
			val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
			// выполняем его
			if (intent != null) {
				// Restricting the intent before resolving makes the check match what will actually
				// be launched.
				limitToBrowsable(intent)
				// A null result launches nothing and logs nothing. Only URISyntaxException is
				// caught here.
				val activities = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
				if (activities != null && context is AppCompatActivity) {
					context.startActivity(intent)
				}
			}
		} catch (e: URISyntaxException) {
			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun openIntentUriIfResolvable(context: Context, url: String, loggingProvider: Logger2) {
		try {
			val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
			// Unlike openIntentUri, resolution uses the application's PackageManager through
			// Intent.resolveActivity.
			intent?.let { limitToBrowsable(it) }
			if (intent != null && intent.resolveActivity(context.applicationContext.packageManager) != null
				&& context is AppCompatActivity
			) {
				context.startActivity(intent)
			}
		} catch (e: URISyntaxException) {
			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun openCallto(context: Context, url: String, loggingProvider: Logger2) {
		@Suppress("DEPRECATION")
		try {
			val uri = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
			// выполняем его
			if (uri != null) {
				limitToBrowsable(uri)
				// If no activity takes the callto intent, the URL is rewritten and dialed as a
				// phone number.
				val activity = context.packageManager.resolveActivity(uri, PackageManager.MATCH_DEFAULT_ONLY)
				if (activity != null) {
					if (context is AppCompatActivity) {
						context.startActivity(uri)
					}
				} else {
					// Example: "callto:123" becomes "tel:123". indexOf on the original URL gives
					// -1, so the substring starts at index 4 and yields "123".
					val phoneNumberSrc = url.replace("callto:", "tel:")
					if (phoneNumberSrc.isNotEmpty() && phoneNumberSrc.startsWith("tel:")) {
						@Suppress("NAME_SHADOWING")
						val url = phoneNumberSrc.substring((url.indexOf("tel:") + 5))
						val phoneNumber: String = url.trim { it <= ' ' }
						if (context is AppCompatActivity && phoneNumber.isNotEmpty()) {
							PhoneUtils.dial(context, phoneNumber)
						}
						return
					}
				}
			}
		}
		catch (e: URISyntaxException) {
			loggingProvider.logException(e)
		}
	}

	@JvmStatic
	fun sendEmail(context: Context, url: String) {
		val mt = MailTo.parse(url)
		val intent = Intent(Intent.ACTION_SEND)
		// Only the recipient is passed on, as one array element; a subject or body in the mailto
		// URL is dropped.
		intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mt.to))
		// The message/rfc822 type limits matching apps to mail clients.
		intent.type = "message/rfc822"
		if (context is AppCompatActivity) {
			try {
				context.startActivity(intent)
			} catch (e: ActivityNotFoundException) {
				Logger2.getInstance().logException(e)
			}
		}
	}

	@JvmStatic
	fun dialPhone(context: Context, url: String) {
		@Suppress("NAME_SHADOWING")
		val url = url.substring((url.indexOf("tel:") + 4))
		val phoneNumber: String = url.trim { it <= ' ' }
		if (context is AppCompatActivity && phoneNumber.isNotEmpty()) {
			PhoneUtils.dial(context, phoneNumber)
		}
	}

	/**
	 * Clearing the component and selector discards any explicit target in the URI, so only
	 * activities whose filters accept BROWSABLE can receive the intent.
	 */
	private fun limitToBrowsable(intent: Intent) {
		intent.addCategory(Intent.CATEGORY_BROWSABLE)
		intent.component = null
		intent.selector = null
	}
}

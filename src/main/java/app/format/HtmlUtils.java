package app.format;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers: HTML pages and fragments, coloured ranges, the clipboard and links.
 */
public final class HtmlUtils {
    private static final Pattern HTML_TAG = Pattern.compile("<\\s*[a-zA-Z][^>]*>");
    /** What the geocoders put before the city name in a full address line. */
    private static final String CITY_MARKER = "г.";

    private HtmlUtils() {
    }

    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /** A whole page around an HTML fragment, scaled to the device and in UTF-8. */
    public static String wrapHtml(String body) {
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + (body == null ? "" : body) + "</body></html>";
    }

    /** A page as it is: whole pages pass, fragments are wrapped. */
    public static String prepareHtml(String html) {
        if (html != null && html.toLowerCase(Locale.ROOT).contains("<html")) {
            return html;
        }
        return wrapHtml(html);
    }

    /** The text of an HTML fragment, without its tags and entities. */
    public static String format(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static CharSequence colorize(String text, int start, int end, int color) {
        SpannableString spannable = new SpannableString(text);
        if (start >= 0 && end <= text.length() && start < end) {
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static CharSequence highlightRange(String text, int start, int end, int color) {
        return colorize(text, start, end, color);
    }

    public static String join(List<String> parts, String separator) {
        return parts == null ? "" : TextUtils.join(separator, parts);
    }

    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    public static String repeatChars(String text, int count) {
        return repeat(text, count);
    }

    /** Lower case, trimmed and with single spaces, so that the same text written twice compares equal. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public static String getCityMarker() {
        return CITY_MARKER;
    }

    /** The format of a rating: as many decimals as it has, at most two. */
    public static String getRatingFormat(double rating) {
        return "%." + Math.min(2, NumberUtils.getFractionDigits((float) rating)) + "f";
    }

    public static String ratingFormat(double rating) {
        return getRatingFormat(rating);
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    public static void copyToClipboard(Context context, String text) {
        copyText(context, text);
    }

    /** Opens the link in a browser; without one the callback runs. */
    public static void openLink(Context context, String url, Runnable noBrowser) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (noBrowser != null) {
                noBrowser.run();
            }
        }
    }
}

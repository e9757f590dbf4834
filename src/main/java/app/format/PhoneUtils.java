package app.format;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Phone numbers: splitting a list of them, dialling, copying; and opening links.
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /** The numbers of a list written with commas or semicolons, trimmed. */
    public static String[] splitPhones(String phones) {
        if (TextUtils.isEmpty(phones)) {
            return new String[0];
        }
        String[] parts = phones.split("[,;]");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /** Opens the dialler with the number; of a list, the first. */
    public static void dial(Context context, String phone) {
        String[] phones = splitPhones(phone);
        if (phones.length == 0) {
            return;
        }
        openUri(context, "tel:" + phones[0].replaceAll("[^+0-9]", ""));
    }

    public static void call(Context context, String phone) {
        dial(context, phone);
    }

    public static void callPhone(Context context, String phone) {
        dial(context, phone);
    }

    public static void openUri(Context context, String uri) {
        Intent intent = new Intent(uri.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No app on the device handles the link.
        }
    }

    public static void openUrl(Context context, String url) {
        openUri(context, url);
    }

    public static void copyToClipboard(Context context, String text) {
        HtmlUtils.copyText(context, text);
    }
}

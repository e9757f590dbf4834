package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;

public abstract class ContactInfoReader {
    public static String readContactPhoneAndName(Uri contactUri) {
        // Запрашиваемые поля
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME};

        // Ищем необходимы поля
        String phoneNumber = null;
        String contactName = null;
        ContentResolver contentResolver = TaxophoneApplication.instance().getContentResolver();
        // Only the first row is read. A null cursor or an empty result leaves both values null,
        // and the method then returns null.
        Cursor cursor = contentResolver.query(contactUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneNumber = cursor.getString(numberIndex);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contactName = cursor.getString(nameIndex);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null)
            cursor.close();

        // Добавляем имя контакта к телефону через специальный разделитель
        String result = phoneNumber;
        // The name is appended only when both parts are non-empty; a number without a name, such
        // as "+100", comes back unchanged.
        if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(contactName))
            result += "#*/*#" + contactName;
        return result;
    }
}

/*
 * Finishes itself as soon as it is created, without showing any content.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;

public class ExitActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}

/*
 * A text view whose setLimitedText shows at most 15 characters and then three dots.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConstrainedTextView extends AppCompatTextView {
	public ConstrainedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public void setLimitedText(String addressName)
	{
		// A 20-character name shows as its first 15 characters plus "...", 18 characters in all.
		if(addressName.length() > 15)
		{
			addressName = String.format("%1$s...", addressName.substring(0, 15));
		}

		setText(addressName);
	}

}

/*
 * Shows an order count in a TextView. When the count is zero and JaldaToService allows it, the
 * view shows the fixed string below at the family_invite_comment_size dimension instead of the
 * number.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.util.TypedValue;
import android.widget.TextView;

import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.AppFinishActivity;

public class OrdersCounterActivity extends AppFinishActivity {
    protected void updateCounterView(int count, TextView countView) {
        String countText = String.valueOf(count);

        float textSize;

        if (count == 0 && JaldaToService.getInstance().isJaldaToAllowed()) {

            countText = "\uff0b";

            textSize = this.getResources().getDimension(R.dimen.family_invite_comment_size);
        } else {

            textSize = this.getResources().getDimension(R.dimen.small_text_size);
        }

        countView.setText(countText);
        // getDimension returns pixels, so the size is applied in pixel units and not as sp.
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}

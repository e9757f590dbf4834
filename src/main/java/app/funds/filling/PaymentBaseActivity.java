/*
 * Adds a mutable, insertion-ordered params map to the Google Pay base activity, and makes back
 * press finish the activity.
 */
package app.funds.filling;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

public abstract class PaymentBaseActivity extends GooglePayBaseActivity {

    public Map pendingParams = new LinkedHashMap<>();

    @Override
    public void onBackPressed() {
        finish();
    }

}

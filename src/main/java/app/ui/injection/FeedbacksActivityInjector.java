/*
 * Contract with one method that takes a FeedbacksActivity to inject.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksActivityInjector {
    void inject(FeedbacksActivity view);
}

/*
 * Static setters that write a ChatLinksContract and a ChatLinksView straight into a
 * FeedbacksActivity's presenter and view fields, with no checks.
 */
package feedback;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public abstract class FeedbacksActivityBinder {

    public static void setPresenter(FeedbacksActivity feedbacksActivity, ChatLinksContract chatLinksContract) {
        feedbacksActivity.presenter = chatLinksContract;
    }

    public static void setView(FeedbacksActivity feedbacksActivity, ChatLinksView chatLinksView) {
        feedbacksActivity.view = chatLinksView;
    }
}

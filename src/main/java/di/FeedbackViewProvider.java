package di;

import app.di.ReviewModule;
import feedback.ChatLinksView;
import feedback.FeedbackListView;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class FeedbackViewProvider {
    private FeedbackViewProvider() {
    }

    public static ChatLinksView provide(ReviewModule module) {
        return new FeedbackListView(module.getContext());
    }
}

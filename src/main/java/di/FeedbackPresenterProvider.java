package di;

import app.di.ReviewModule;
import feedback.ChatLinksContract;
import feedback.ChatLinksPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class FeedbackPresenterProvider {
    private FeedbackPresenterProvider() {
    }

    public static ChatLinksContract provide(ReviewModule module) {
        return new ChatLinksPresenter(module.getContext());
    }
}

package app.ui.injection;

import reviews.FeedbackType;

/**
 * Passes a FeedbackType to whatever implements this interface.
 */
public interface FeedbackDataMembersInjector {
  void injectData(FeedbackType feedbackType);
}

package app.ui.injection;

import feedbackapi.FeedbackApiClient;

/**
 * Passes a FeedbackApiClient to whatever implements this interface.
 */
public interface FeedbackDataMembersInjector {
  void injectData(FeedbackApiClient feedbackApiClient);
}

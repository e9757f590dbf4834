// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk): the view binding of its
// dgis_search_and_suggest_layout (a merge layout, so the root is the parent it is inflated into).
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import ru.alneria.sdk.R;
import ru.alneria.sdk.directory.SearchInputView;

public final class DgisSearchAndSuggestLayoutBinding {
  private final ViewGroup rootView;
  public final View dgisSearchCloseButton;
  public final SearchInputView dgisSearchInputView;
  public final CircularProgressIndicator dgisSearchLoadingIndicator;
  public final RecyclerView dgisSearchResultsView;

  private DgisSearchAndSuggestLayoutBinding(ViewGroup rootView) {
    this.rootView = rootView;
    // A view missing from the layout leaves its field null here, whereas a generated view binding
    // throws NullPointerException naming the missing ID.
    dgisSearchCloseButton = rootView.findViewById(R.id.dgisSearchCloseButton);
    dgisSearchInputView = rootView.findViewById(R.id.dgisSearchInputView);
    dgisSearchLoadingIndicator = rootView.findViewById(R.id.dgisSearchLoadingIndicator);
    dgisSearchResultsView = rootView.findViewById(R.id.dgisSearchResultsView);
  }

  public ViewGroup getRoot() {
    return rootView;
  }

  public static DgisSearchAndSuggestLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    inflater.inflate(R.layout.dgis_search_and_suggest_layout, parent, true);
    return new DgisSearchAndSuggestLayoutBinding(parent);
  }
}

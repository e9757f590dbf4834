/*
 * Shows one available crew in a CrewInfoView, using the CrewInfo and CompositeDisposable passed to
 * newInstance. onViewCreated finds the view, hands the disposable to its adapter and then fills
 * the view with the crew data. onBackClick clears that same disposable.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class AvailableCrewFragment extends BaseFragment {

    private CompositeDisposable crewListener;
    private CrewInfo crewInfo;

    private CrewInfoView crewInfoView;

    @Keep
    public AvailableCrewFragment() {
    }

    /**
     * Both values are kept in fields, not in the arguments bundle, so a fragment recreated by the
     * system through the no-argument constructor has both of them null.
     */
    public static AvailableCrewFragment newInstance(CrewInfo crewInfo, CompositeDisposable crewListener) {
        final AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crewInfo = crewInfo;
        fragment.crewListener = crewListener;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must come first, because showCrewInfo uses the crewInfoView that initViews
        // assigns.
        initViews(view);
        showCrewInfo();
    }

    private void initViews(View parent) {
        crewInfoView = parent.findViewById(R.id.available_crew_info);
        crewInfoView.initAdapter(crewListener);
    }

    /**
     * A fragment recreated without newInstance has no crewListener, and nothing to clear.
     */
    public void onBackClick() {
        if (crewListener != null) {
            crewListener.clear();
        }
    }

    /**
     * Only valid after onViewCreated, since crewInfoView is null before then.
     */
    public void showCrewInfo() {
        crewInfoView.setAvailableCrew(crewInfo);
        crewInfoView.refreshContent();
    }

}

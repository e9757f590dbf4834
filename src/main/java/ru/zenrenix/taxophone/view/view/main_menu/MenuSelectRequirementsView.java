/*
 * Hosts up to two tabs, a requirements list and a pre-order time picker, each created only when
 * RequirementsRepository reports requirements or OrderProvider enables pre-orders. menuViews holds
 * the child views in the same order as the tabs, so initView builds them before adding tabs, and
 * showTab and setActive index both by the selected tab position. Selecting a tab records
 * analytics, activates only the matching child and swaps it into the container. Callbacks from the
 * children are forwarded to one MenuListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import com.google.android.material.tabs.TabLayout;

import app.order.OrderProvider;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class MenuSelectRequirementsView
extends ActivatableMenuView
implements MenuSelectRequirementsListView.RequirementsListListener,
MenuSelectPreOrderView.OrderChangeListener{

	private TabLayout tabLayout;

	/**
	 * Position of the selected tab; it is also the index into menuViews for the active child.
	 */
	private int selectedTabIndex;
	private MenuListener listener;

	/**
	 * Raw list of ActivatableMenuView children; elements are cast back to that type or to View
	 * where they are used.
	 */
	private final List menuViews = new ArrayList<>();

	public interface MenuListener{

		void onPrevClicked();

		void onRequirementsUpdated();

		void onScrollPositionChanged(boolean scrollToTop, boolean scrollToBottom);

		void onNextClicked();

		void setMainContainerDraggingState(boolean asMain);
	}

	public MenuSelectRequirementsView(Context context){
		super(context);
		initView();
	}

	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

		tabLayout = findViewById(R.id.requirements_tabs);

		createMenuViews();
		addTabs();
		setupTabs();
		showTab(selectedTabIndex);
	}

	private void setupTabs(){
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
			@Override
			public void onTabReselected(TabLayout.Tab tab){

			}

			@Override
			public void onTabSelected(TabLayout.Tab tab){
				selectedTabIndex = tab.getPosition();
				// Position 1 runs the pre-order branch, which also hides the keyboard and resets
				// the reported scroll position; position 0 runs the requirements branch.
				if(selectedTabIndex == 1){
					hideKeyboard(tabLayout);
					trackPreOrderOpened();
					onPreOrderTabSelected();
					resetDialogState();
				}
				else if(selectedTabIndex == 0){
					trackRequirementsOpened();
					onRequirementsTabSelected();
				}
				// Activation runs before the content swap, and only the child at the new position
				// stays active.
				setActive(true);
				showTab(selectedTabIndex);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab){
			}
		});

		if(OrderProvider.getInstance().isPreOrderEnabled()){
			if(RequirementsRepository.getInstance().hasAnyRequirement()){
				// The first child of the TabLayout holds the tab views; with both tabs present,
				// weights of 1 and 1.5 give the second tab 60% of the width.
				ViewGroup tabs = (ViewGroup)tabLayout.getChildAt(0);
				setTabWeight(tabs.getChildAt(0), 1.0F);
				setTabWeight(tabs.getChildAt(1), 1.5F);
			}
			selectCurrentTab();
		}
		else{
			// Without pre-orders every touch on the tab strip is consumed and the ripple is
			// removed, so the tabs cannot be switched by touch.
			tabLayout.setOnTouchListener(MenuSelectRequirementsView::consumeTouch);
			tabLayout.setTabRippleColor(null);
		}
	}

	private void addTabs(){
		TabLayout.Tab requirementsTab = tabLayout.newTab();
		if(RequirementsRepository.getInstance().hasAnyRequirement()){
			requirementsTab.setText(R.string.requirements_views_list_title);
			tabLayout.addTab(requirementsTab);
		}
		if(OrderProvider.getInstance().isPreOrderEnabled()){
			TabLayout.Tab preOrderTab = tabLayout.newTab();
			preOrderTab.setText(R.string.requirements_views_pre_order_time);
			tabLayout.addTab(preOrderTab);
		}
	}

	private void createMenuViews(){
		menuViews.clear();
		int offset = 0;
		if(RequirementsRepository.getInstance().hasAnyRequirement()){
			MenuSelectRequirementsListView requirementView = new MenuSelectRequirementsListView(getContext());
			requirementView.setListener(this);
			// The pre-order view is inserted at offset, so it follows the requirements list when
			// that exists and is otherwise the only child at index 0.
			menuViews.add(0, requirementView);
			offset++;
		}
		if(OrderProvider.getInstance().isPreOrderEnabled()){
			MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(getContext());
			preOrderView.setListener(this);
			menuViews.add(offset, preOrderView);
		}
	}

	@Override
	protected void updateViews(){
	}

	@Override
	public void onPrevClicked(){
		if(listener != null){
			listener.onPrevClicked();
		}
	}

	@Override
	public void onOrderChanged(){
		if(listener != null){
			listener.onRequirementsUpdated();
		}
	}

	@Override
	public void onScrollPositionChanged(boolean scrollToTop, boolean scrollToBottom){
		if(listener != null){
			listener.onScrollPositionChanged(scrollToTop, scrollToBottom);
		}
	}

	public void selectFirstTab(){
		TabLayout.Tab firstTab = tabLayout.getTabAt(0);
		if(firstTab != null){
			firstTab.select();
		}
	}

	public void selectPreOrderTab(){
		// The pre-order tab sits after the requirements tab when one exists, so its position is 1
		// in that case and 0 otherwise.
		int offset = RequirementsRepository.getInstance().hasAnyRequirement() ? 1 : 0;
		TabLayout.Tab preOrderTab = tabLayout.getTabAt(offset);
		if(preOrderTab != null){
			preOrderTab.select();
		}
		// restoreSwitchDelayed is called only when the child at that position really is the
		// pre-order view.
		if(menuViews.get(offset) instanceof MenuSelectPreOrderView){
			((MenuSelectPreOrderView)menuViews.get(offset)).restoreSwitchDelayed();
		}
	}

	@Override
	public void reload(){
		if(menuViews != null && !menuViews.isEmpty()){
			for(Object menuView : menuViews){
				if(menuView != null){
					((ActivatableMenuView)menuView).reload();
				}
			}
		}
	}

	public int getTabSelectedPosition(){
		return selectedTabIndex;
	}

	@Override
	public void onNextClicked(){
		if(listener != null){
			listener.onNextClicked();
		}
	}

	@Override
	public void onRequirementsChanged(){
		if(listener != null){
			listener.onRequirementsUpdated();
		}
	}

	@Override
	public void setActive(boolean active){
		for(int i = 0, size = menuViews.size(); i < size; i++){
			ActivatableMenuView view = (ActivatableMenuView)menuViews.get(i);
			if(view != null){
				// With selectedTabIndex 1 and two children, the list is deactivated and the
				// pre-order view is activated; active false deactivates all children.
				view.setActive(active && i == selectedTabIndex);
			}
		}
	}

	public void setListener(MenuListener listener){
		this.listener = listener;
	}

	public void setMainContainerDraggingState(boolean setDragAvailable){
		if(listener != null){
			listener.setMainContainerDraggingState(setDragAvailable);
		}
	}

	private static boolean consumeTouch(View v, MotionEvent event){
		return true;
	}

	private void onPreOrderTabSelected(){
		AnalyticsManager.getInstance().logPreOrderOpen();
	}

	private void onRequirementsTabSelected(){
		AnalyticsManager.getInstance().trackAppInstalled();
	}

	private void selectCurrentTab(){
		TabLayout.Tab tab = tabLayout.getTabAt(selectedTabIndex);
		if(tab != null){
			tab.select();
		}
	}
	private void trackPreOrderOpened(){
		AnalyticsManager.getInstance().trackCustomEvent("on_pre_order_open", new Bundle());
	}

	private void trackRequirementsOpened(){
		CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
		List crewRequirements = RequirementsRepository.getInstance().getCrewRequirements(crewType, true, true);
		Bundle params = new Bundle();
		// The flag is sent as the string "true" or "false", depending on whether the selected crew
		// type has any requirements.
		params.putString("requirements_selected", crewRequirements != null && !crewRequirements.isEmpty() ? "true" : "false");
		AnalyticsManager.getInstance().trackCustomEvent("on_requirements_open", params);
	}

	private void resetDialogState(){
		if(listener != null){
			// Reporting neither top nor bottom clears the scroll state the listener last received.
			listener.onScrollPositionChanged(false, false);
		}
	}

	private void setTabWeight(View child, float weight){
		if(child != null){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
			params.weight = weight;
			child.setLayoutParams(params);
			child.requestLayout();
		}
	}

	private void showTab(int tabIndex){
		// Out-of-range positions leave the container unchanged; with no tabs created, nothing is
		// shown.
		if(tabIndex < 0 || tabIndex >= menuViews.size()){
			return;
		}
		// Position 1 shows the second child; every other valid position shows the first child.
		if(tabIndex != 1){
			replaceContent(R.id.requirements_container, (View)menuViews.get(0));
		}
		else{
			replaceContent(R.id.requirements_container, (View)menuViews.get(1));
		}
	}
}

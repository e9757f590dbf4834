/*
 * Passes choices from OrderCostChangedDialog on to MainActivity. Repeating calls
 * repeatLastRequest, and cancelling turns the main menu controls back on when the menu exists.
 */
package ru.zenrenix.taxophone.view.activities;

import dialogs.OrderCostChangedDialog;

class MainActivityListener implements OrderCostChangedDialog.OrderCostChangedDialogListener {

    final MainActivity mainActivity;

    MainActivityListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onRepeatRequested() {
        mainActivity.repeatLastRequest();
    }

    @Override
    public void onCancelRequested() {
        // If mainMenu is null, cancelling has no effect.
        if (mainActivity.mainMenu != null) {
            mainActivity.mainMenu.setControlsEnabled(true);
        }
    }

}

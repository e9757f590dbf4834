/*
 * Operations the sharing screen's view offers its presenter: filling four text lines, setting an
 * icon, enabling sharing and showing a share dialog, with clicks reported through Callback.
 */
package app.referral;

import android.widget.ImageView;

import app.base.Action;

import app.funds.model.Callback;

public interface SharingView {
	void setShareClickHandler(Callback action);
	void setIcon(ImageView view, Action action);
	void showShareDialog(String message, Callback onClickAction);
	void setFirstLineValue(String value);
	void setSecondLineValue(String value);
	void setThirdLineValue(String value);
	void setFourLineValue(String value);
	void setShareEnabled(boolean isEnabled, Callback callback);
}

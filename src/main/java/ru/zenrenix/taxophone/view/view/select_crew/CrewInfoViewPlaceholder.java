/*
 * Shows a skeleton of the crew card while crew data loads: it inflates a placeholder layout and
 * starts a pulsing placeholder colour on its shapes. The driver and car image shapes and the name
 * lines pulse only when driver photos, car photos or named drivers are enabled in CrewsManager;
 * otherwise they are set to GONE. Everything is set once at construction, and refreshContent does
 * nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import app.crews.CrewsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class CrewInfoViewPlaceholder extends BaseView {
    private TextView carMark;
    private TextView carNumber;
    private TextView carEstimate;
    private ImageView carImage;
    private ImageView driverPhoto;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Uses the global hasNamedDriver flag because no crew is bound here, whereas CrewInfoView
     * checks the crew's own name.
     */
    private boolean shouldHidePlaceholders(){
        boolean driverPhotoEnabled = CrewsManager.getInstance().isDriverPhotoEnabled();
        boolean carPhotoEnabled = CrewsManager.getInstance().isCarPhotoEnabled();
        boolean hasDriverName = CrewsManager.getInstance().hasNamedDriver();

        return !driverPhotoEnabled && !carPhotoEnabled && !hasDriverName;
    }

    /**
     * findViews must run before applyPlaceholderColors, which uses the fields it sets.
     */
    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);
        findViews();
        applyPlaceholderColors();
    }

    private void findViews() {
        carMark = findViewById(R.id.crew_mark);
        carNumber = findViewById(R.id.crew_number);
        carEstimate = findViewById(R.id.crew_estimate);
        carImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);

    }

    /**
     * The mark, number and estimate lines pulse in every case; only the photo shapes and name
     * lines depend on the settings.
     */
    private void applyPlaceholderColors() {
        if(!shouldHidePlaceholders()){
            ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientDrawable(driverPhoto), R.color.placeholder_color);
            ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientDrawable(carImage), R.color.placeholder_color);
        } else {
            driverPhoto.setVisibility(GONE);
            carImage.setVisibility(GONE);
        }

        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(carMark), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(carNumber), R.color.placeholder_color);
        ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(carEstimate), R.color.placeholder_color);

        if(!shouldHidePlaceholders()){
            ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(driverName0), R.color.placeholder_color);
            ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(driverName1), R.color.placeholder_color);
            ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(driverName2), R.color.placeholder_color);
        } else {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);
        }
    }

    @Override
    protected void refreshContent() {

    }
}

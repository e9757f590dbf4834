/*
 * Three-button switch (auto, bus, special) that reports the user's choice to a SwitchListener.
 * Each select method proceeds only if interaction is unlocked, a listener is set, the button is
 * shown and the option is not already selected. It then locks interaction, stores the selection,
 * calls the listener, redraws, and unlocks after 750 ms. The show flags and setSelection only
 * store values, and refresh must run to apply them to the buttons.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class CrewTypesSwitch
        extends BaseView
{

    /**
     * While null, every selection attempt is ignored.
     */
    private SwitchListener listener;
    /**
     * While null, refresh leaves button backgrounds and icons as they are.
     */
    private SwitchSelection selection;
    /**
     * Cleared during a selection and set again by the delayed unlock; clicks in between are
     * dropped.
     */
    private boolean interactionEnabled = true;

    /**
     * All three flags start false, so refresh hides each button until its setter enables it.
     */
    private boolean showUsual;
    private boolean showBus;
    private boolean showSpec;

    private ImageButton autoButton;
    private ImageButton busButton;
    private ImageButton specButton;

    public CrewTypesSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    private void selectAuto()
    {
        if (!interactionEnabled) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (!showUsual) {
            return;
        }

        if (selection == SwitchSelection.AUTO) {
            return;
        }

        // The lock is taken before the listener runs, so a click or a nested select call during
        // the callback, or within 750 ms, is dropped.
        interactionEnabled = false;
        selection = SwitchSelection.AUTO;
        listener.onAutoSelected();

        // The redraw follows the callback, so show flags the listener changes through the setters
        // are applied here.
        refresh();
        unlockAfterDelay();
    }

    private void selectBus()
    {
        if (!interactionEnabled) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (!showBus) {
            return;
        }

        if (selection == SwitchSelection.BUS) {
            return;
        }

        // Same locking and ordering as selectAuto.
        interactionEnabled = false;
        selection = SwitchSelection.BUS;
        listener.onBusSelected();

        refresh();
        unlockAfterDelay();
    }

    private void selectSpec()
    {
        if (!interactionEnabled) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (!showSpec) {
            return;
        }

        if (selection == SwitchSelection.SPECIAL) {
            return;
        }

        // Same locking and ordering as selectAuto.
        interactionEnabled = false;
        selection = SwitchSelection.SPECIAL;
        listener.onSpecialSelected();

        refresh();
        unlockAfterDelay();
    }

    private void init()
    {
        // The layout must be inflated into this view before findViews can find the buttons.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_types_switch, this, true);

        findViews();
        setClickListeners();
    }

    private void setClickListeners()
    {
        autoButton.setOnClickListener(this::onAutoClick);
        busButton.setOnClickListener(this::onBusClick);
        specButton.setOnClickListener(this::onSpecClick);
    }

    private void findViews()
    {
        autoButton = findViewById(R.id.crew_types_switch_auto);
        busButton = findViewById(R.id.crew_types_switch_bus);
        specButton = findViewById(R.id.crew_types_switch_spec);
    }

    private void onAutoClick(View view)
    {
        selectAuto();
    }

    private void onBusClick(View view)
    {
        selectBus();
    }

    private void onSpecClick(View view)
    {
        selectSpec();
    }

    private void enableInteraction()
    {
        interactionEnabled = true;
    }

    private void unlockAfterDelay()
    {
        Handler handler = new Handler();
        // The no-argument Handler uses the calling thread's Looper, so enableInteraction runs on
        // that thread 750 ms later.
        handler.postDelayed(this::enableInteraction, 750);
    }

    private void updateSelectionVisuals()
    {
        if (selection == null) {
            return;
        }

        switch (selection) {
            case AUTO:
                // The selected button gets the highlight background and its untinted icon. The
                // other two lose their background (resource 0) and show white-tinted icons.
                autoButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                busButton.setBackgroundResource(0);
                specButton.setBackgroundResource(0);

                autoButton.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_crew_types_switch_auto));
                busButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_bus, R.color.white));
                specButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_spec, R.color.white));
                break;
            case BUS:
                busButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                autoButton.setBackgroundResource(0);
                specButton.setBackgroundResource(0);

                autoButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_auto, R.color.white));
                busButton.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_crew_types_switch_bus));
                specButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_spec, R.color.white));
                break;
            case SPECIAL:
                specButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                autoButton.setBackgroundResource(0);
                busButton.setBackgroundResource(0);

                autoButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_auto, R.color.white));
                busButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_bus, R.color.white));
                specButton.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_crew_types_switch_spec));
                break;
        }
    }

    private void updateVisibility()
    {
        // GONE removes a hidden button from the layout, so the visible buttons close up.
        autoButton.setVisibility(showUsual ? View.VISIBLE : View.GONE);
        busButton.setVisibility(showBus ? View.VISIBLE : View.GONE);
        specButton.setVisibility(showSpec ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refresh()
    {
        updateVisibility();
        updateSelectionVisuals();
    }

    /**
     * Goes through the same checks as a click, so it is ignored while locked, without a listener,
     * with bus hidden, or with bus already selected. Otherwise it also fires onBusSelected.
     */
    public void chooseBus()
    {
        selectBus();
    }

    public void setListener(SwitchListener listener)
    {
        this.listener = listener;
    }

    /**
     * Does not notify the listener, redraw or lock; call refresh to show the change.
     */
    public void setSelection(SwitchSelection selection)
    {
        this.selection = selection;
    }

    public void setShowBus(boolean visible)
    {
        showBus = visible;
    }

    public void setShowSpec(boolean visible)
    {
        showSpec = visible;
    }

    public void setShowUsual(boolean visible)
    {
        showUsual = visible;
    }

    public interface SwitchListener
    {
        void onSpecialSelected();

        void onBusSelected();

        void onAutoSelected();
    }

    public enum SwitchSelection
    {
        AUTO,
        BUS,
        SPECIAL
    }
}

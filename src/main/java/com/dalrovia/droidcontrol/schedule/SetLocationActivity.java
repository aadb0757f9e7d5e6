/*
 * Screen for entering latitude and longitude. The fields are prefilled from the saved setting, or
 * else from LocationProvider. One shared text watcher revalidates after every edit and enables OK
 * only for parseable, in-range values. OK, or the editor action on the longitude field, goes
 * through saveLocationIfValid, which validates again, stores the location in Settings2, marks it
 * as set by the user and finishes. Cancel finishes without saving. All view lookups go through
 * findCachedView, which remembers each view by resource id.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.util.astro.Location2;

import app.analytics.BaseActivity;
import app.control.criterion.LocationProvider;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Locale;

/**
 * Presents the user with an interface for entering location coordinates.
 */
public final class SetLocationActivity extends BaseActivity  {

    /**
     * Only afterTextChanged acts. It revalidates the full input so the OK button matches the
     * current text of both fields.
     */
    private final class LocationTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(final Editable s) {
            Intrinsics.checkNotNullParameter(s, "s");
            isInputValid(SetLocationActivity.this);
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            Intrinsics.checkNotNullParameter(s, "s");
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            Intrinsics.checkNotNullParameter(s, "s");
        }
    }

    /**
     * One instance serves both fields, since validation always reads both.
     */
    private final SetLocationActivity.LocationTextWatcher textWatcher = new SetLocationActivity.LocationTextWatcher();

    /**
     * Created lazily on the first lookup and maps a resource id to its view.
     */
    private HashMap viewCache;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_location);

        ((EditText) findCachedView(R.id.latitudeText)).addTextChangedListener((TextWatcher) this.textWatcher);
        ((EditText) findCachedView(R.id.longitudeText)).addTextChangedListener((TextWatcher) this.textWatcher);
        ((EditText) findCachedView(R.id.longitudeText)).setOnEditorActionListener((new TextView.OnEditorActionListener() {
            // Submits only for action id 6 and only while OK is enabled. Returning false otherwise
            // leaves the event to default handling.
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == 6) {
                    Button buttonOk = (Button) findCachedView(R.id.buttonOk);
                    Intrinsics.checkNotNullExpressionValue(buttonOk, "buttonOk");
                    if (buttonOk.isEnabled()) {
                        // The save path validates again, so this shortcut cannot store invalid
                        // input.
                        submitLocation(SetLocationActivity.this);
                        return true;
                    }
                }

                return false;
            }
        }));
        ((Button) findCachedView(R.id.buttonCancel)).setOnClickListener((new View.OnClickListener() {
            public final  void onClick(View it) {
                finish();
            }
        }));
        ((Button) findCachedView(R.id.buttonOk)).setOnClickListener((new View.OnClickListener() {
            public final  void onClick(View it) {
                submitLocation(SetLocationActivity.this);
            }
        }));

        // Runs after the watchers are attached, so the setText calls below trigger validation and
        // update OK for the prefilled values.
        loadCurrentLocation();
    }

    /**
     * A saved location wins over the provider's. If both are null, the fields keep their layout
     * contents.
     */
    private void loadCurrentLocation() {
        Location2 location = Settings2.Companion.getLocation();
        if (location == null) {
            location = LocationProvider.INSTANCE.getLocation();
        }

        // Values are formatted to two decimals in English locale so the separator is a period that
        // parseDouble accepts. For example, 48.137154 shows as 48.14, and that rounded value is
        // what gets saved if the field is left unedited.
        if (location != null) {
            ((EditText) this.findCachedView(R.id.latitudeText)).setText(String.format(Locale.ENGLISH, "%.2f", new Object[]{location.getLatitude()}));
            ((EditText) this.findCachedView(R.id.longitudeText)).setText(String.format(Locale.ENGLISH, "%.2f", new Object[]{location.getLongitude()}));
        }
    }

    private double getLatitude() {
        Intrinsics.checkNotNullExpressionValue(((EditText) findCachedView(R.id.latitudeText)), "latitudeText");
        // Empty or non-numeric text throws NumberFormatException, which validateInput catches.
        return Double.parseDouble(((EditText) findCachedView(R.id.latitudeText)).getText().toString());
    }

    private double getLongitude() {
        Intrinsics.checkNotNullExpressionValue(((EditText) findCachedView(R.id.longitudeText)), "longitudeText");
        return Double.parseDouble(((EditText) findCachedView(R.id.longitudeText)).getText().toString());
    }

    private boolean isValidLatitude(final double latitude) {
        // Both bounds are inclusive, so 90.0 passes and 90.01 fails. A parsed NaN fails too,
        // because every comparison with NaN is false.
        return latitude >= -90.0 && latitude <= 90.0;
    }

    private boolean isValidLongitude(final double longitude) {
        return longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * The activity stays open on invalid input. It finishes only after a successful save.
     */
    private void saveLocationIfValid() {
        if (!this.validateInput()) {
            return;
        }

        this.saveLocation();
        this.finish();
    }

    private void saveLocation() {
        // The text is parsed again here, so the stored values are exactly what the fields hold
        // after validation.
        Settings2.Companion.setLocation(new Location2(this.getLatitude(), this.getLongitude()));
        Settings2.Companion.setLocationSetByUser(true);
    }

    private boolean validateInput() {
        boolean isInputValid;

        try {
            // Each call also updates the OK button. If latitude is out of range, longitude is not
            // parsed at all because of the short-circuit.
            isInputValid = this.isValidLatitude(this.getLatitude()) && this.isValidLongitude(this.getLongitude());
            ((Button) findCachedView(R.id.buttonOk)).setEnabled(isInputValid);
            ((Button) findCachedView(R.id.buttonOk)).setVisibility(isInputValid ? 0 : 4);
        }
        catch (NumberFormatException exception) {
            // Unparseable text in either field disables the OK button and hides it.
            isInputValid = false;
            ((Button) findCachedView(R.id.buttonOk)).setEnabled(false);
            ((Button) findCachedView(R.id.buttonOk)).setVisibility(View.INVISIBLE);
        }

        final boolean isValid = isInputValid;
        return isValid;
    }

    /**
     * Static entry points let the anonymous listeners and the inner watcher call the private save
     * and validate methods.
     */
    public static final void submitLocation(final SetLocationActivity activity) {
        activity.saveLocationIfValid();
    }

    public static final boolean isInputValid(final SetLocationActivity activity) {
        return activity.validateInput();
    }

    /**
     * Looks up each id through findViewById once and reuses the result. A null result is stored,
     * but because it reads the same as a missing entry, that id is looked up again next time.
     */
    public View findCachedView(int resourceId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        final Object cachedView = this.viewCache.get(resourceId);
        final View view;

        if (cachedView == null)
        {
            view = findViewById(resourceId);
            this.viewCache.put(resourceId, view);
        }
        else
            view = (View)cachedView;

        return view;
    }
}

/*
 * Shows one stored annotation as an overlay note with its text, an editable annotation, its
 * modified time and, when it has a place, a resolved address. onCreateView sizes the overlay and
 * loads the annotation with its state and coordinate. onStart fills the views, or closes at once
 * if nothing loaded, and resolves the address from GeocodeCache's stored JSON or a background
 * task. onPause saves a changed annotation. The host activity must implement
 * AnimatedFragment.FragmentCallbacks, because onStop and dismiss cast to it.
 */
package com.solnolia.droid.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.BaseActivity;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuAnnotationCoord;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.util.location.GeocodeCache;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class NoteFragment extends OverlayFragment {

    private YomuAnnotation annotation;
    private GeocodeCache geocoder;

    private TextView noteText;
    private TextView locationText;
    private TextView dateText;
    private EditText annotationEdit;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_note, container, false);

        overlayContainer = contentView.findViewById(R.id.note_container);
        closeButton = contentView.findViewById(R.id.note_close);
        // The three views above must be assigned first, since setupListeners attaches listeners to
        // contentView and closeButton and later measures overlayContainer.
        super.setupListeners();

        noteText = contentView.findViewById(R.id.note_text);
        locationText = contentView.findViewById(R.id.note_location);
        dateText = contentView.findViewById(R.id.note_date);
        annotationEdit = contentView.findViewById(R.id.note_annotation);

        GeneralPreferences settings = new GeneralPreferences();
        boolean setting_fullscreen = settings.getBoolean("setting_fullscreen", getResources().getBoolean(R.bool.setting_fullscreen_default));
        BaseActivity activity = (BaseActivity) getActivity();
        Point display = activity.getDisplaySize();

        // When the fullscreen setting is on, the status bar height is taken from the available
        // height and added to the top margin.
        int statusBarOffset = setting_fullscreen ? activity.getStatusBarHeight() : 0;
        // The navigation bar height comes from the platform's own dimension resource and is taken
        // as 0 when that resource is not found.
        int navigationBarId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarOffset = navigationBarId > 0 ? activity.getResources().getDimensionPixelSize(navigationBarId) : 0;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlayContainer.getLayoutParams();
        // The container gets half of the remaining height: with a display height of 1920, margins
        // of 100 and 100, a status offset of 60 and a navigation offset of 120, it is (1920 - 100
        // - 100 - 60 - 120) / 2 = 770, and the top margin becomes 160.
        params.height = (display.y - params.topMargin - params.bottomMargin - statusBarOffset - navigationBarOffset) / 2;
        params.topMargin += statusBarOffset;
        overlayContainer.setLayoutParams(params);

        long annotationId = getArguments().getLong("ARG_ANNOTATION");
        // Without a positive id of a stored annotation, annotation stays null and onStart closes
        // the note.
        if (annotationId > 0) {
            try {
                YomuDataManager database = YomuApp.getDataCache();
                // The annotation is built in a local variable and assigned to the field only after
                // its state and coordinate load, so a failure part-way leaves the field null.
                YomuAnnotation annotation = new YomuAnnotation(annotationId);
                database.databaseHelper.loadModelById(annotation);
                annotation.setAnnotationState(database.loadAnnotationState(annotation.relationStateId()));
                annotation.setAnnotationCoord(database.loadAnnotationCoord(annotation.relationCoordId()));
                this.annotation = annotation;
            } catch (Exception e) {
                Logger.AppLog.logError("NoteFragment", "data", e);
            }
        }

        return contentView;
    }

    @Override
    public final void onStart() {
        super.onStart();

        Analytics.trackScreenView("Note");

        if (annotation == null) {
            // dismiss asks the host to close the note, and the return keeps the rest of onStart
            // from touching the null annotation.
            dismiss();
            return;
        }

        noteText.setText(annotation.getText());
        annotationEdit.setText(annotation.getAnnotation());

        Date date = new Date(annotation.getModified());
        // The fixed pattern with Locale.US keeps the day, month and time digits in the same form
        // on every device locale.
        String value = new SimpleDateFormat("dd.MM. yyyy HH:mm", Locale.US).format(date);
        dateText.setText(value);

        geocoder = new GeocodeCache();
        YomuAnnotationCoord coord = annotation.getAnnotationCoord();
        // Only a coordinate with a non-negative accuracy is looked up, and only then is the
        // location line shown.
        if (coord.getAccuracy() >= 0) {
            locationText.setVisibility(View.VISIBLE);
            double latitude = coord.getLatitude();
            double longitude = coord.getLongitude();
            NoteGeocodeCallback callback = new NoteGeocodeCallback();

            // an already geocoded address is cached as JSON under the coordinate key
            String cached = geocoder.prefs.getString(GeocodeCache.cacheKey(latitude, longitude), "nop");
            Address address = null;
            // "nop" is the default returned when no entry exists, so anything else is parsed with
            // Gson as a stored Address.
            if (!cached.equalsIgnoreCase("nop")) {
                address = new Gson().fromJson(cached, Address.class);
            }
            if (address != null) {
                callback.onAddressResolved(address, true);
            } else {
                // Any earlier lookup is cancelled before geocodeTask is replaced.
                geocoder.cancelGeocode();
                geocoder.geocodeTask = geocoder.new GeocodeTask(callback);
                geocoder.geocodeTask.execute(new Double[]{latitude, longitude});
            }
        }

        annotationEdit.requestFocus();
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(annotationEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public final void onPause() {
        super.onPause();

        try {
            // The edit is trimmed before comparing, so text that differs from the stored
            // annotation only by leading or trailing spaces is not saved again.
            String value = annotationEdit.getText().toString().trim();
            boolean setAnnotation = !value.equals(annotation.getAnnotation());

            if (setAnnotation) {
                Resources r = getResources();
                annotation.setAnnotation(value);
                annotation.setModified(annotation.stamp());
                // A non-empty annotation marks the entry as a note, and clearing it turns the
                // entry back into a highlight type.
                String type = value.length() > 0 ? r.getString(R.string.type_note) : r.getString(R.string.type_highlight);
                annotation.setType(type);

                YomuDataManager database = YomuApp.getDataCache();
                // The place may have been stored while the note was open.
                annotation.setAnnotationCoord(database.loadAnnotationCoord(annotation.relationCoordId()));
                // After the save, a BROADCAST_ANNOTATIONS local broadcast announces the change.
                database.saveAnnotation(annotation, true);
                ((BaseActivity) getActivity()).sendLocalBroadcast("BROADCAST_ANNOTATIONS");
            }

        } catch (Exception e) {
            Logger.AppLog.logError("NoteFragment", "save", e);
        }

        annotationEdit.clearFocus();
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(annotationEdit.getWindowToken(), 0);
    }

    @Override
    public final void onStop() {
        super.onStop();

        // geocoder is still null when onStart dismissed the note before creating it; otherwise any
        // pending lookup is cancelled.
        if (geocoder != null)
            geocoder.cancelGeocode();

        ((FragmentCallbacks) getActivity()).onFragmentChange("FRAGMENT_NOTE");
    }

    @Override
    public final void dismiss() {
        ((FragmentCallbacks) getActivity()).onDismiss();
    }


    /**
     * Receives an address from the cache or the geocode task and shows it, or shows a fixed
     * unavailable message when success is false.
     */
    private final class NoteGeocodeCallback extends GeocodeCache.GeocodeCallback {
        @Override
        public void onAddressResolved(Address address, boolean success) {
            Activity activity = NoteFragment.this.getActivity();
            if (activity != null) {
                Resources resources = activity.getResources();
                final String text = success ? GeocodeCache.GeocodeCallback.formatAddress(address) : resources.getString(R.string.note_location_unavailable);

                // The text is set through runOnUiThread, so the callback may arrive on any thread;
                // once the fragment is detached the result is dropped.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationText.setText(text);
                    }
                });
            }
        }
    }
}

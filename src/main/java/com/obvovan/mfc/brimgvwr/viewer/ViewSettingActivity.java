/*
 * A preference screen that edits three viewer settings (orientation, scale and direction), stored
 * as strings in the private "ViewSetting" shared preferences. onCreate first applies the saved
 * orientation to the activity. It then loads the full or orientation-only XML based on an intent
 * extra, fills each ListPreference's labels and values in code, and selects the saved entry.
 * onPreferenceChange writes each change straight to the shared file under a separate storage key,
 * and re-applies orientation at once.
 */
package com.obvovan.mfc.brimgvwr.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;

public class ViewSettingActivity extends PreferenceActivity
        implements OnPreferenceChangeListener, BrEnvironment {

    /**
     * Intent extra that picks the layout: a missing extra or sIntentFlagValueFull gives all three
     * settings, and any other value gives orientation only.
     */
    public static final String sIntentFlagKey = "IntentFlagKey";
    public static final String sIntentFlagValueFull = "IntentFlagValueFull";
    public static final String sIntentFlagValueOrientation = "IntentFlagValueOrientation";

    /**
     * Private shared-preferences file that onCreate, onPreferenceChange and
     * setupOrientationSetting all read, and onPreferenceChange writes.
     */
    public static String sSharedPreferenceName = "ViewSetting";

    /**
     * Storage keys and the stored values; these exact strings are persisted, so changing a value
     * leaves previously saved data unmatched.
     */
    public static String sOrientationKey = "OrientationKey";
    public static String sOrientationPortraitValue = "Portrait";
    public static String sOrientationLandscapeValue = "Landscape";
    public static String sOrientationUnspecifiedValue = "Unspecified";

    public static String sScaleKey = "ScaleKey";
    public static String sScaleWidthAdjustedValue = "WidthAdjusted";
    public static String sScaleHeightAdjustedValue = "HeightAdjusted";

    public static String sDirectionKey = "DirectionKey";
    public static String sDirectionLeftToRightValue = "LeftToRight";
    public static String sDirectionRightToLeftValue = "RightToLeft";

    /**
     * Keys of the ListPreference entries in the XML layouts; findPreference looks them up and
     * onPreferenceChange dispatches on them, so they must equal the resource keys exactly.
     */
    public static String sPreferenceOrientationKey = "orientationKey";
    public static String sPreferenceScaleKey = "scaleKey";
    public static String sPreferenceDirectionKey = "directionKey";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare Orientation 
        setupOrientationSetting();

        // Load the full or orientation-only preference layout depending on the intent flag
        Intent intent = getIntent();
        // The same condition below guards the scale and direction setup, so those preferences are
        // only looked up when the full layout was added.
        String intentFlag = intent.getStringExtra(sIntentFlagKey);
        if (intentFlag == null || intentFlag.equals(sIntentFlagValueFull)) {
            addPreferencesFromResource(R.xml.view_setting);
        }
        else {
            addPreferencesFromResource(R.xml.orientation_view_setting);
        }

        SharedPreferences sharedPref = 
                getSharedPreferences(sSharedPreferenceName, MODE_PRIVATE);
        int selectedIndex;

        // Setup Orientation setting
        String orientationValue = 
                sharedPref.getString(sOrientationKey, sOrientationUnspecifiedValue);
        // Index 0 (Portrait) covers any stored string that matches none of the three values; with
        // nothing stored, the default Unspecified gives index 2.
        selectedIndex = 0;
        if (orientationValue.equals(sOrientationPortraitValue)) {
            selectedIndex = 0;
        }
        else if (orientationValue.equals(sOrientationLandscapeValue)) {
            selectedIndex = 1;
        }
        else if (orientationValue.equals(sOrientationUnspecifiedValue)) {
            selectedIndex = 2;
        }
        // Labels and values are parallel arrays: position i in each matches index i chosen above,
        // so reordering one needs the other and the index mapping changed too.
        String[] orientationNameArray = { 
                getString(R.string.generic_function_id_port), 
                getString(R.string.generic_function_id_land), 
                getString(R.string.generic_function_id_unspecified) 
        };
        String[] orientationValueArray = { 
                sOrientationPortraitValue,
                sOrientationLandscapeValue,
                sOrientationUnspecifiedValue
        };
        // The cast assumes the layout declares this key as a ListPreference, and setValueIndex
        // selects by entry-value position, so the arrays must be set before it.
        ListPreference orientationPref = (ListPreference)findPreference(sPreferenceOrientationKey);
        orientationPref.setEntries(orientationNameArray);
        orientationPref.setEntryValues(orientationValueArray);
        orientationPref.setValueIndex(selectedIndex);
        // Registering this activity sends user changes to onPreferenceChange, which saves them in
        // the shared file.
        orientationPref.setOnPreferenceChangeListener(this);

        if (intentFlag == null || intentFlag.equals(sIntentFlagValueFull)) {
    
            // Setup Scale setting
            String scaleValue = sharedPref.getString(sScaleKey, sScaleWidthAdjustedValue);
            // A missing or unknown scale value falls back to index 0 (width adjusted), the same as
            // the getString default.
            selectedIndex = 0;
            if (scaleValue.equals(sScaleWidthAdjustedValue)) {
                selectedIndex = 0;
            }
            else if (scaleValue.equals(sScaleHeightAdjustedValue)) {
                selectedIndex = 1;
            }
            String[] scaleNameArray = { 
                    getString(R.string.generic_function_id_fit_to_width),
                    getString(R.string.generic_function_id_fit_to_height) 
            };
            String[] scaleValueArray = { 
                    sScaleWidthAdjustedValue, 
                    sScaleHeightAdjustedValue 
            };
            ListPreference scalePref = (ListPreference)findPreference(sPreferenceScaleKey);
            scalePref.setEntries(scaleNameArray);
            scalePref.setEntryValues(scaleValueArray);
            scalePref.setValueIndex(selectedIndex);
            scalePref.setOnPreferenceChangeListener(this);

            // Setup Direction setting
            String directionValue = sharedPref.getString(sDirectionKey, sDirectionLeftToRightValue);
            // Same fallback as above: any unrecognized direction selects index 0 (left to right).
            selectedIndex = 0;
            if (directionValue.equals(sDirectionLeftToRightValue)) {
                selectedIndex = 0;
            }
            else if (directionValue.equals(sDirectionRightToLeftValue)) {
                selectedIndex = 1;
            }
            String[] directionNameArray = { 
                    getString(R.string.generic_function_id_Left_to_right),
                    getString(R.string.generic_function_id_R_to_left)
            };
            String[] directionValueArray = { 
                    sDirectionLeftToRightValue, 
                    sDirectionRightToLeftValue 
            };
            ListPreference directionPref = (ListPreference)findPreference(sPreferenceDirectionKey);
            directionPref.setEntries(directionNameArray);
            directionPref.setEntryValues(directionValueArray);
            directionPref.setValueIndex(selectedIndex);
            directionPref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Saves the chosen value under the storage key for the changed preference. Returning true lets
     * the preference accept the new value and update its shown selection.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String preferenceKey = preference.getKey();
        SharedPreferences sharedPref = 
                getSharedPreferences(sSharedPreferenceName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (preferenceKey.equals(sPreferenceOrientationKey)) {
            // newValue is one of the entry-value strings set in onCreate, so the String cast
            // holds.
            String orientationValue = (String)newValue;
            editor.putString(sOrientationKey, orientationValue);
            // commit writes synchronously, so setupOrientationSetting below reads the new value,
            // not the old one.
            editor.commit();

            // Setup Orientation setting
            setupOrientationSetting();
        }
        else if (preferenceKey.equals(sPreferenceScaleKey)) {
            String scaleValue = (String)newValue;
            editor.putString(sScaleKey, scaleValue);
            editor.commit();
        }
        else if (preferenceKey.equals(sPreferenceDirectionKey)) {
            String directionValue = (String)newValue;
            editor.putString(sDirectionKey, directionValue);
            editor.commit();
        }

        // Changes to any other key are accepted but not saved here.
        return true;
    }

    /**
     * Reads the stored orientation and requests the matching screen orientation; a value matching
     * none of the three leaves the current request unchanged. It runs before any layout loads in
     * onCreate and again after each orientation change.
     */
    void setupOrientationSetting() {
        SharedPreferences sharedPref = 
                getSharedPreferences(sSharedPreferenceName, MODE_PRIVATE);
        String orientationValue = 
                sharedPref.getString(sOrientationKey, sOrientationUnspecifiedValue);
        if (orientationValue.equals(sOrientationPortraitValue)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (orientationValue.equals(sOrientationLandscapeValue)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (orientationValue.equals(sOrientationUnspecifiedValue)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}

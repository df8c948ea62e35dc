/*
 * Builds the app's settings screen from a preference XML chosen by API level and reacts to changes
 * in it. onCreatePreferences hides or checks entries using stored flags and the API level, then
 * starts text-to-speech, whose init callback fills the audio language and voice lists.
 * onSharedPreferenceChanged asks for runtime permissions, starts or stops the toolbar service,
 * switches night mode and reschedules the daily verse through AppHelper. The daily-verse time is
 * picked either in a custom spinner dialog on API 21–23 or in a platform TimePickerDialog, and
 * both paths pass an "H:MM" string to helper.scheduleDailyVerse. The change listener is registered
 * in onCreatePreferences and onResume and removed in onPause; the speech engine is shut down in
 * onPause, onDestroyView, onDestroy and onDetach.
 */
package daily.bible;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {
    /**
     * Created only in onCreatePreferences; its asynchronous onInit callback is what triggers
     * populateVoiceLists.
     */
    private TextToSpeech tts;
    /**
     * The last daily-verse time read from preferences, in "H:MM" form with the hour on a 24-hour
     * clock.
     */
    private String verTime;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    /**
     * Set in onAttach, filled from the application context in onCreatePreferences if still null,
     * and cleared in onDetach.
     */
    private Context context;
    private Activity activity;
    private final AppHelper helper = AppHelper.INSTANCE;
    private SwitchPreference locationPerm;
    private SwitchPreference statePerm;
    private SwitchPreference overlayPerm;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    /**
     * Default shared preferences, the store the preference widgets write to. The helper's store,
     * read through helper.getPreferences, holds keys such as modType, state, find and toolbar.
     */
    private SharedPreferences prefs;
    private boolean autostartSupported = false;
    /**
     * Mirrors the modType value in the helper's store: read in onCreatePreferences, updated and
     * written back when the night-mode switch changes.
     */
    int nightModeType;

    /**
     * Both bounds are inclusive, so isSdkInRange(21, 22) is true on API 21 and on API 22 only.
     */
    private static boolean isSdkInRange(int minSdk, int maxSdk) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        return sdk >= minSdk && sdk <= maxSdk;
    }

    /**
     * Opens a picker preset to the stored time. Saving from either picker reschedules the daily
     * verse, but only when the frequency list value is "0" (day) or "1" (week).
     */
    private void showTimePicker() {
        verTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", helper.defaultVerTime());
        // A stored "0:00" is treated as unset and replaced by the helper's default time.
        if (verTime.equals("0:00")) {
            verTime = helper.defaultVerTime();
        }

        // The stored string must contain a colon and two integers, or parseInt throws; for example
        // "7:30" gives hour 7 and minute 30.
        String[] date = verTime.split(":");
        int minute = Integer.parseInt(date[1]);
        int hour = Integer.parseInt(date[0]);

        // API 21, 22 and 23 get the custom spinner dialog; every other level gets TimePickerDialog
        // in 24-hour mode.
        if (isLollipop() || (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)) {
            String amPm;
            String strHour;
            String strMin;
            //List
            List<String> hourList = new ArrayList<>();
            List<String> morningList = new ArrayList<>();
            List<String> minuteList = new ArrayList<>();

            // Converts to a 12-hour display: 19 becomes 7 with "PM". Hours 0 to 12 keep their
            // value and are labelled "AM".
            if (hour > 12) {
                hour = (hour - 12);
                amPm = "PM";
            } else {
                amPm = "AM";
            }
            // Zero padding makes the strings match the adapter entries ("00".."12", "00".."59").
            // Without it getPosition would return -1 for values below 10.
            if (hour < 10) {
                strHour = "0" + hour;
            } else {
                strHour = String.valueOf(hour);
            }
            if (minute < 10) {
                strMin = "0" + minute;
            } else {
                strMin = String.valueOf(minute);
            }

            //Hour Adapter
            for (int a = 0; a <= 12; a++) {
                // Builds 13 hour labels, "00" through "12".
                String number = Integer.toString(a);
                String finalNum;
                if (a < 10) {
                    finalNum = "0" + number;
                } else
                    finalNum = number;
                hourList.add(finalNum);
            }

            ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(context, R.layout.item_spinner, hourList);

            //Minute Adapter
            for (int a = 0; a <= 59; a++) {
                // Builds 60 minute labels, "00" through "59".
                String number = Integer.toString(a);
                String finalNum;
                if (a < 10) {
                    finalNum = "0" + number;
                } else
                    finalNum = number;
                minuteList.add(finalNum);
            }

            ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(context, R.layout.item_spinner, minuteList);

            //Morning Adapter
            morningList.add("AM");
            morningList.add("PM");

            ArrayAdapter<String> morningAdapter = new ArrayAdapter<>(context, R.layout.item_spinner, morningList);

            final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);

            // Set dialog attr
            dialog.setCancelable(true);

            // Set layout
            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_time_spinner, null);
            Spinner hourSpinner = dialogView.findViewById(R.id.hourSpinner);
            hourSpinner.setAdapter(hourAdapter);
            final Spinner minuteSpinner = dialogView.findViewById(R.id.minuteSpinner);
            minuteSpinner.setAdapter(minuteAdapter);
            final Spinner morningSpinner = dialogView.findViewById(R.id.timeSpinner);
            morningSpinner.setAdapter(morningAdapter);

            // Preselects each spinner by string match against its adapter, using the padded values
            // computed above.
            hourSpinner.setSelection(hourAdapter.getPosition(strHour));
            minuteSpinner.setSelection(minuteAdapter.getPosition(strMin));
            morningSpinner.setSelection(morningAdapter.getPosition(amPm));

            Button cancel = dialogView.findViewById(R.id.promptCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button save = dialogView.findViewById(R.id.promptSave);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts back to 24 hours: "07" with "PM" becomes 19. The minute is passed
                    // as the padded spinner text, so the result reads like "19:05".
                    int hour = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    if (morningSpinner.getSelectedItem().toString().equals("PM") && hour < 12) {
                        hour = hour + 12;
                    }
                    // Frequency values other than "0" and "1" schedule nothing here; the dialog is
                    // simply dismissed.
                    if (dailyVersesPref.getValue().equals("0")) {
                        helper.scheduleDailyVerse(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "day", "RoundCountenance", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        helper.scheduleDailyVerse(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "week", "RoundCountenance", 1, "verTime");
                    }
                    dialog.dismiss();
                }
            });

            dialog.setContentView(dialogView);

            // getWindow can return null, so the width is forced to match the parent only when a
            // window exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            dialog.show();
        } else new TimePickerDialog(getActivity(), 0, this, hour, minute, true).show();
    }

    private static boolean isLollipop() {
        return isSdkInRange(21, 22);
    }

    /**
     * Runs from onInit. Fills audioLangPref with every locale the engine reports as
     * LANG_AVAILABLE. Fills audioVoicesPref with the engine voices that match the chosen language,
     * or hides it when the voice list is null.
     */
    private void populateVoiceLists() {

        //Language list
        List<LanguageEntry> langEntries = new ArrayList<>();

        for (Locale loc : Locale.getAvailableLocales()) {
            // Keeps a locale only when the result is exactly LANG_AVAILABLE; locales reported with
            // country or variant support give other codes and are left out.
            if (tts != null && tts.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE) {
                // The label is the display name with its first character upper-cased. The stored
                // value is Locale.toString, for example "en_US".
                String label = loc.getDisplayName().substring(0,1).toUpperCase() + loc.getDisplayName().substring(1);
                LanguageEntry entry = new LanguageEntry(String.valueOf(loc), label);
                langEntries.add(entry);
            }
        }

        // Sort by label
        Collections.sort(langEntries, LanguageEntry.ORDER_BY_LABEL);

        // Register values
        final int length = langEntries.size();
        final CharSequence[] labels = new CharSequence[length];
        final CharSequence[] values = new CharSequence[langEntries.size()];
        for (int i = 0; i < length; i++) {
            labels[i] = langEntries.get(i).getLabel();
            values[i] = langEntries.get(i).value;
        }
        // If no locale qualifies, the entries, values and enabled state from the XML are left as
        // they were.
        if (length > 0) {
            audioLangPref.setEntries(labels);
            audioLangPref.setEntryValues(values);
            audioLangPref.setEnabled(true);
        }

        // Seeds the language with the R.string.tts_lang default when none is stored. setValue
        // persists it, so the reads in the voice loop below see the same value.
        if (prefs.getString("pref_audio_lang", null) == null) {
            audioLangPref.setValue(getString(R.string.tts_lang));
        }

        //Voices list
        Set<Voice> voices = tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? tts.getVoices() : null;
        if (voices != null) {

            List<LanguageEntry> voiceEntries = new ArrayList<>();

            for (Voice voice : voices) {
                String lang;
                // Only the language part of the stored locale is used: "en_US" gives "en". A voice
                // is kept when its locale string starts with that prefix.
                if (PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.tts_lang)).contains("_")) {
                    String[] localeParts = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.tts_lang)).split("_");
                    lang = localeParts[0];
                } else {
                    lang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.tts_lang));
                }

                if (voice.getLocale().toString().startsWith(lang)) {
                    // The entry value packs the voice's name, locale, quality, latency, network
                    // requirement and feature set, joined by ';'. The label starts as the raw
                    // voice name and is rewritten below.
                    LanguageEntry entry = new LanguageEntry(voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures(), voice.getName());
                    voiceEntries.add(entry);
                }
            }

            // Sort by label
            Collections.sort(voiceEntries, LanguageEntry.ORDER_BY_LABEL);

            // Register values
            final int voiceCount = voiceEntries.size();
            final CharSequence[] voiceLabels = new CharSequence[voiceCount];
            final CharSequence[] voiceValues = new CharSequence[voiceEntries.size()];

            for (int i = 0; i < voiceCount; i++) {
                String text = voiceEntries.get(i).getLabel();
                // In this pass the part before '#' needs at least one '-', because localeParts[1] is
                // read unconditionally. Example: "en-us#female_2-local" gives "en_US" and passes
                // "female 2 local" to getCountryName.
                if (text.contains("#")) {
                    String[] voiceParts = text.split("#");
                    String voiceName = voiceParts[1].replace("_", " ").replace("-", " ");
                    String[] localeParts = voiceParts[0].split("-");
                    text = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + helper.getCountryName(voiceName) + ")";
                }

                // Each rewrite works on the text left by the one before. Example:
                // "en-us-x-abc-local" splits on "-x-" into "en-us" and "abc-local", giving "en_US
                // (" + getCountryName("abc local") + ")".
                if (text.contains("-x-")) {
                    String[] nameParts = text.split("-x-");
                    String[] localeParts = nameParts[0].split("-");
                    String voiceName = nameParts[1].replace("-", " ");
                    text = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + helper.getCountryName(voiceName) + ")";
                }

                // A name with one '-', such as "en-GB", becomes "en (" + getCountryName("GB") +
                // ")". Two dashes give "a_b (" + getCountryName("c") + ")" for "a-b-c". Any other
                // count leaves the text unchanged.
                if (text.contains("-")) {
                    String[] localeParts = text.split("-");
                    if (localeParts.length == 2) {
                        text = localeParts[0] + " (" + helper.getCountryName(localeParts[1]) + ")";
                    } else if (localeParts.length == 3) {
                        text = localeParts[0] + "_" + localeParts[1] + " (" + helper.getCountryName(localeParts[2]) + ")";
                    }
                }

                voiceLabels[i] = text;
                voiceValues[i] = voiceEntries.get(i).value;
            }

            // With no matching voices, the entries and enabled state from the XML are kept.
            if (voiceCount > 0) {
                audioVoicesPref.setEntries(voiceLabels);
                audioVoicesPref.setEntryValues(voiceValues);
                audioVoicesPref.setEnabled(true);
            }
        } else
            audioVoicesPref.setVisible(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops change callbacks while the screen is in the background; onResume registers the
        // listener again.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The engine is only created in onCreatePreferences, so after this shutdown the lists stay
        // as they were filled.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        //Load the preferences from an XML resource
        addPreferencesFromResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.xml.pref : R.xml.pref_low);

        if (context == null) context = BibleApplication.getContext();
        // This local shadows the prefs field: it is the helper's store and is read for modType,
        // state, find and toolbar. The field, set just after, holds the default store.
        SharedPreferences prefs = helper.getPreferences(context);
        nightModeType = prefs.getInt("modType", HomeActivity.modeDay);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both defaults come from string resources parsed as integers. A callerState of 0 hides
        // the caller switch and its two permission switches; a find of 0 hides the location switch
        // on API 23 and later.
        int callerState = prefs.getInt("state", Integer.parseInt(context.getString(R.string.state)));
        int find = prefs.getInt("find", Integer.parseInt(context.getString(R.string.find)));
        locationPerm = findPreference("pref_perm_location");
        statePerm = findPreference("pref_perm_state");
        overlayPerm = findPreference("pref_perm_overlay");
        SwitchPreference autostartPerm = findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // findPreference casts to the declared type, so these keys must be SwitchPreference in
            // R.xml.pref or the assignment throws ClassCastException.
            SwitchPreference toolbarPref = findPreference("pref_toolbar");
            SwitchPreference callerPref = findPreference("pref_caller");
            SwitchPreference nightModePref = findPreference("pref_night_mode");

            //Hide Toolbar Preference if the toolbar notification is off
            if (toolbarPref != null) {
                // A stored toolbar value of 0 hides the toolbar switch.
                if (prefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 0) {
                    toolbarPref.setVisible(false);
                }
            }

            if (callerState == 0) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }

                if (statePerm != null) {
                    statePerm.setVisible(false);
                }

                if (overlayPerm != null) {
                    overlayPerm.setVisible(false);
                }
            }

            // Only ever sets the switch on. This runs before this fragment registers its listener,
            // so the write it persists does not reach onSharedPreferenceChanged.
            if (nightModeType == HomeActivity.modeNight) {
                if (nightModePref != null) {
                    nightModePref.setChecked(true);
                }
            }

        } else {
            // Same logic as above for the checkbox-based R.xml.pref_low layout.
            CheckBoxPreference toolbarPref = findPreference("pref_toolbar");
            CheckBoxPreference callerPref = findPreference("pref_caller");
            CheckBoxPreference nightModePref = findPreference("pref_night_mode");

            //Hide Toolbar Preference if the toolbar notification is off
            if (toolbarPref != null) {
                if (prefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification))) == 0) {
                    toolbarPref.setVisible(false);
                }
            }

            if (callerState == 0) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }

                if (statePerm != null) {
                    statePerm.setVisible(false);
                }

                if (overlayPerm != null) {
                    overlayPerm.setVisible(false);
                }
            }

            if (nightModeType == HomeActivity.modeNight) {
                if (nightModePref != null) {
                    nightModePref.setChecked(true);
                }
            }
        }

        //Hide permission preferences if running Android below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPerm != null) {
                locationPerm.setVisible(false);
            }

            if (statePerm != null) {
                statePerm.setVisible(false);
            }

            if (overlayPerm != null) {
                overlayPerm.setVisible(false);
            }

            if (autostartPerm != null) {
                autostartPerm.setVisible(false);
            }

            PreferenceCategory permissionPref = findPreference("pref_permissions");
            if (permissionPref != null) {
                permissionPref.setVisible(false);
            }
        } else {
            if (find == 0) {
                // On API 23 and later this key must exist in the XML, since it is used without a
                // null check.
                locationPerm.setVisible(false);
            }
        }

        //Check autostart support
        for (Intent intent : helper.autostartIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartSupported = true;
                break;
            }
        }

        // Runs after the below-API-23 hiding above, so a resolvable autostart intent makes this
        // switch visible again even there.
        if (autostartPerm != null) {
            if (autostartSupported) {
                autostartPerm.setVisible(true);
            } else {
                autostartPerm.setVisible(false);
            }
        }

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            // Opening settings clears the daily-verse notification posted under
            // DailyVerseReceiver.NOTIFICATION_ID.
            nMgr.cancel(DailyVerseReceiver.NOTIFICATION_ID);
        }

        // setup TTS
        tts = new TextToSpeech(BibleApplication.getContext(), this, "com.google.android.tts");

        tracker.trackScreen(activity, "Settings");

        // Registered after the checks above, so the setChecked calls in this method do not reach
        // onSharedPreferenceChanged.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        //Set time for DateFilter
        final Preference datePref = findPreference("btnDateFilter");
        if (datePref != null) {
            datePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    // Returning false leaves the click unconsumed after the picker is shown.
                    return false;
                }
            });
        }

        //Subscribe button
        Preference subPref = findPreference("pref_subscribe");
        if (subPref != null) {
            subPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    tracker.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, PurchaseActivity.class);
                    startActivity(intent);
                    // Returning true marks the click as handled after opening PurchaseActivity.
                    return true;
                }
            });
        }
    }

    /**
     * Request codes 25 (location) and 35 (phone state) match those passed to
     * buildPermissionRequest in onSharedPreferenceChanged. A denial turns the matching switch and
     * its stored value off; other codes only get the toast.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                tracker.logEvent(context, "Permission", "Location", "Denied");
                // Writing false here, while the listener is registered, also runs the false branch
                // of onSharedPreferenceChanged for this key.
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPerm.setChecked(false);
                break;
            case 35:
                tracker.logEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePerm.setChecked(false);
                break;
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies to any request code: if overlay drawing is still not allowed on API 23 and
        // later, the overlay switch and its stored value are turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {

                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPerm.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant is only logged; the switch already holds true because the user's toggle started the
     * request.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                tracker.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                tracker.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onAttach(Context newContext) {
        super.onAttach(newContext);
        context = newContext;
        activity = getActivity();
    }

    @Override
    public void onInit(int status) {
        populateVoiceLists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // Shadows the field with the helper's store, which receives chinesePermission and modType.
        // sharedPref is the store that changed.
        SharedPreferences prefs = helper.getPreferences(BibleApplication.getContext());

        if (key.equals("pref_perm_location")) {
            // Switching on requests the permission only when it is not already held. Switching off
            // shows a toast and changes no permission.
            if (sharedPref.getBoolean("pref_perm_location", true)) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    EasyPermissions.requestPermissions(helper.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }

        if (key.equals("pref_perm_state")) {
            if (sharedPref.getBoolean("pref_perm_state", true)) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    EasyPermissions.requestPermissions(helper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }

        if (key.equals("pref_perm_overlay")) {
            if (sharedPref.getBoolean("pref_perm_overlay", true)) {
                // Only the on state triggers a check; the outcome is handled in onActivityResult.
                helper.checkOverlayPermission(context, this);
            }
        }

        if (key.equals("pref_perm_autostart")) {
            // Any change to this key, on or off, opens the first resolvable autostart screen and
            // records chinesePermission as 1 in the helper's store.
            for (Intent intent : helper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    prefs.edit().putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }

        if (key.equals("pref_toolbar")) {
            // The toolbar state comes from helper.isToolbarEnabled, not from the boolean in
            // sharedPref.
            boolean toolbarPermission = helper.isToolbarEnabled(context);

            if (!toolbarPermission) {
                context.stopService(new Intent(context, ToolbarService.class));
            } else {
                helper.startToolbar(context);
            }

            tracker.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbarPermission));
        }

        if (key.equals("pref_caller")) {
            // The phone-state and overlay switches are shown only while the caller switch is on.
            boolean callPref = sharedPref.getBoolean("pref_caller", true);
            if (statePerm != null) {
                statePerm.setVisible(callPref);
            }

            if (overlayPerm != null) {
                overlayPerm.setVisible(callPref);
            }
        }

        if (key.equals("pref_night_mode")) {
            // The switch's new value chooses the mode: off is light mode, on is night mode
            if (!sharedPref.getBoolean("pref_night_mode", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightModeType = HomeActivity.modeDay;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightModeType = HomeActivity.modeNight;
            }

            // Stored in the helper's store so onCreatePreferences can restore the switch on the
            // next visit.
            prefs.edit().putInt("modType", nightModeType).apply();
            tracker.logEvent(BibleApplication.getContext(), "Preferences", "Action", "NightMode");
        }
        if (key.equals("pref_audio_voices")) {
            if (audioVoicesPref != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // Writes the list's current value back under its own key.
                editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                editor.apply();
            }
        }

        if (key.equals("pref_daily_verses")) {
            if (dailyVersesPref != null) {
                // Reschedules with the stored time whenever the frequency changes. The minute is
                // passed as an int without padding: a stored "7:05" is sent as "7:5".
                verTime = sharedPref.getString("verTime", helper.defaultVerTime());
                if (verTime.equals("0:00")) {
                    verTime = helper.defaultVerTime();
                }
                String[] date = verTime.split(":");
                int minute = Integer.parseInt(date[1]);
                int hour = Integer.parseInt(date[0]);

                switch (dailyVersesPref.getValue()) {
                    case "0":
                        helper.scheduleDailyVerse(1, hour + ":" + minute, context, "day", "RoundCountenance", 1, "verTime");
                        tracker.logEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        helper.scheduleDailyVerse(1, hour + ":" + minute, context, "week", "RoundCountenance", 1, "verTime");
                        tracker.logEvent(context, "Alarm", "Set", "week");
                        break;
                    case "2":
                        tracker.logEvent(context, "Alarm", "Set", "never");
                        // Value "2" schedules with "never"; any value other than "0", "1" or "2"
                        // does nothing.
                        helper.scheduleDailyVerse(1, hour + ":" + minute, context, "never", "RoundCountenance", 1, "verTime");
                        break;
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Receives 24-hour values from TimePickerDialog, with the minute unpadded, for example 9
        // and 5 give "9:5". Frequency values other than "0" and "1" schedule nothing.
        if (dailyVersesPref.getValue().equals("0")) {
            helper.scheduleDailyVerse(1, hourOfDay + ":" + minute, context, "day", "RoundCountenance", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            helper.scheduleDailyVerse(1, hourOfDay + ":" + minute, context, "week", "RoundCountenance", 1, "verTime");
        }
    }

    @Override
    public void onDestroy() {
        // stop and shutdown run in every teardown callback that reaches them, not just the first.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Cleared after the engine is shut down; onCreatePreferences falls back to the application
        // context if it runs with this still null.
        context = null;
    }

    /**
     * Pairs a stored value with a display label, used for both the language list and the voice
     * list.
     */
    static class LanguageEntry implements Comparable<LanguageEntry> {
        private String value;
        private String label;

        LanguageEntry(String theValue, String theLabel) {
            value = theValue;
            label = theLabel;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int compareTo(LanguageEntry another) {
            return 0;
        }

        /**
         * The comparator used for both sorts; compareTo on the class itself is not used by them.
         */
        public static Comparator<LanguageEntry> ORDER_BY_LABEL = new Comparator<LanguageEntry>() {
            @Override
            public int compare(LanguageEntry lhs, LanguageEntry rhs) {
                // The result is case-insensitive: "english" sorts before "French" because E comes
                // before F.
                return lhs.getLabel().toUpperCase().compareToIgnoreCase(rhs.getLabel().toUpperCase());
            }
        };
    }
}

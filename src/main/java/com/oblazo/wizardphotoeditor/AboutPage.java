/*
 * Builds the About screen inside the given container, hides the main controls and wires its
 * buttons to state held by the host MainActivity. The EULA buttons write eulaAccepted and save
 * preferences. Accepting returns to the previous page through restorePreviousPage and the
 * activity's page stack, while declining finishes the activity. The version history first shows
 * 950 characters and is reloaded in full from the more link. The cookie banner is kept only when
 * isEuCountry guesses an EU location from SIM, network and time zone data.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fonts.AppStorage;
import app.fonts.LinkTextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the About page inside container. It shows the app version, the version history and the EULA
 * with its accept and decline buttons. On devices judged to be in the EU it also shows the cookie
 * info banner.
 */
public class AboutPage  {
    //region Properties
    MainActivity activity;
    //endregion

    AboutPage(MainActivity mainActivity, LinearLayout container) {
        activity = mainActivity;

        activity.setTitle(activity.getString(R.string.about));
        activity.setScreenMenu(R.menu.menu_empty);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        View view = activity.inflateLayout(R.layout.about);
        container.addView(view);
        // The main controls stay hidden until restorePreviousPage makes them visible again after
        // the user accepts.
        activity.mainControls.setVisibility(View.GONE);

        TextView tvAppVersion = activity.findViewById(R.id.tvAppVersion);
        // Concatenating with an empty string makes the version name a String, so a null name would
        // show as the text "null".
        String appVersion = "" + AppInfo.getVersionName(MainActivity.context);
        tvAppVersion.setText(appVersion);

        loadVersionHistory(950);

        TextView moreButton = activity.findViewById(R.id.tvVersionHistoryMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Hiding the link means it can be tapped only once per page build, and the 0
                // argument asks loadVersionHistory for the whole file.
                activity.findViewById(R.id.tvVersionHistoryMore).setVisibility(View.GONE);
                loadVersionHistory(0);
            }
        });

        // The EULA follows the same path as the version history: it is read from a raw resource,
        // wrapped in divs and rendered as HTML by LinkTextHelper.
        String eula = AppStorage.readRawResource(MainActivity.context, R.raw.eula);
        eula = LinkTextHelper.wrapInDivs(eula);
        TextView textView = activity.findViewById(R.id.tvEULA);
        LinkTextHelper.setHtmlText(activity, textView, eula);

        textView = mainActivity.findViewById(R.id.iAgreeBtn);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.eulaAccepted = true;
                activity.savePreferences();
                restorePreviousPage();
            }
        });

        textView = mainActivity.findViewById(R.id.iDoNotAgreeBtn);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining still saves the flag, set to false, before finish closes the activity.
                activity.eulaAccepted = false;
                activity.savePreferences();
                activity.finish();
            }
        });
        
        LinearLayout llCookieInfo = activity.findViewById(R.id.llCookieInfo);
        // Only the EU case wires the banner button; in every other case the whole banner layout is
        // hidden.
        if(isEuCountry()) {
            textView = llCookieInfo.findViewById(R.id.tvBannerBtn);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The placeholder in the policy address is replaced with the default locale's
                    // language code before the address is opened in a viewer activity.
                    String url = "http://www.google.com/intl/__LOCALE_2_CHARS__/policies/privacy/partners/".replaceFirst("__LOCALE_2_CHARS__", Locale.getDefault().getLanguage());
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                }
            });
        } else {
            llCookieInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Pops the current entry, then pops the page beneath it and shows it, or shows page 0 when
     * nothing is left. Any exception along the way is ignored, for example a ClassCastException
     * from a non-Integer entry, and by then the main controls are already visible again.
     */
    void restorePreviousPage() {
        try {
            activity.mainControls.setVisibility(View.VISIBLE);
            activity.pageStack.pop();
            if(activity.pageStack.size() > 0) {
                int page = (Integer) activity.pageStack.pop();
                activity.showPage(page);
            } else {
                activity.showPage(0);
            }
        } catch (Exception ex) {
        }
    }

    //region EU countries

    public boolean isEuCountry() {
        // Returns true as soon as the SIM country, the network country or the time zone ID
        // matches; otherwise it returns wasDefaultUsed. For SIM "us", network "us" and zone
        // "America/New_York" the result is false, because reading the SIM cleared the flag and the
        // 16-character zone ID sets nothing. A zone ID such as "UTC" is shorter than 10
        // characters, so it sets the flag and the result is true.
        List<String> euroCountries = new ArrayList<>();
        euroCountries.add("AT");
        euroCountries.add("BE");
        euroCountries.add("BG");
        euroCountries.add("HR");
        euroCountries.add("CY");
        euroCountries.add("CZ");
        euroCountries.add("DK");
        euroCountries.add("EE");
        euroCountries.add("FI");
        euroCountries.add("FR");
        euroCountries.add("GF");
        euroCountries.add("PF");
        euroCountries.add("TF");
        euroCountries.add("DE");
        euroCountries.add("GR");
        euroCountries.add("HU");
        euroCountries.add("IE");
        euroCountries.add("IT");
        euroCountries.add("LV");
        euroCountries.add("LT");
        euroCountries.add("LU");
        euroCountries.add("MT");
        euroCountries.add("NL");
        euroCountries.add("PL");
        euroCountries.add("PT");
        euroCountries.add("RO");
        euroCountries.add("SK");
        euroCountries.add("SI");
        euroCountries.add("ES");
        euroCountries.add("SE");
        euroCountries.add("ES");
        euroCountries.add("GB");

        boolean wasDefaultUsed = true;

        // 1. Country based on the SIM configuration
        // Use: getSimCountryIso()
        try {
            String simCountry = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            // Codes are matched against the list without regard to case, and a code of any length
            // other than two is skipped.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                simCountry = simCountry.toUpperCase();
                for (int i = 0; i < euroCountries.size(); i++) {
                    if (euroCountries.get(i).equalsIgnoreCase(simCountry)) {
                        return true;
                    }
                }
            }
            // This line runs whether or not a SIM code was found, so it clears the flag; only an
            // exception from the telephony lookup leaves the flag set.
            wasDefaultUsed = false;
        }catch (Exception ignored) {}

        // 2. Country based on the network the phone is registered on
        // Use: getNetworkCountryIso()
        try {
            final TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            // On CDMA phones the network country is not read at all.
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String countryCodeValue = tm.getNetworkCountryIso();
                if (countryCodeValue != null && countryCodeValue.length() == 2) { // Network country code is available
                    String networkCountryIso = countryCodeValue.toUpperCase();
                    for (int i = 0; i < euroCountries.size(); i++) {
                        if (euroCountries.get(i).equalsIgnoreCase(networkCountryIso)) {
                            return true;
                        }
                    }
                }
            }
        }catch (Exception ignored) {wasDefaultUsed = true;}

        // 3. Contains the word "euro" test (Spain = "Europe/Madrid")
        // Searching for the word "euro" in the time zone ID
        try {
            String timezoneID = TimeZone.getDefault().getID().toLowerCase();
            // A zone ID shorter than 10 characters is treated as unusable and sets the flag, which
            // makes the final result true.
            if(timezoneID.length()>= 10) {
                if(timezoneID.contains("euro"))
                    return true;
            }else wasDefaultUsed = true;
        }catch (Exception ignored) {wasDefaultUsed = true;}

        // 4. Contains the word "europe" test (Slovenia = "Europe/Ljubljana")
        // Searching for the word "europe" in the time zone ID
        try {
            String timezoneID = TimeZone.getDefault().getID().toLowerCase();
            if(timezoneID.length()>= 10) {
                if(timezoneID.contains("europe"))
                    return true;
            }else wasDefaultUsed = true;
        }catch (Exception ignored) {wasDefaultUsed = true;}

        // Without usable country information, assume an EU member state.
        return (wasDefaultUsed);
    }

    //endregion

    //region Version History

    void loadVersionHistory(int numberOfChars)
    {
        // numberOfChars of 0 or less means the whole text. For example, 950 on a 5000-character
        // file keeps characters 0 to 949.
        String versionHistory = AppStorage.readRawResource(MainActivity.context, R.raw.version_history);
        // Keep the most recent entries
        int length = numberOfChars > 0 ? numberOfChars : 999999999;
        // Clamping keeps substring inside the text: a limit of 950 on a 600-character file keeps
        // all 600 characters.
        length = Math.min(length, versionHistory.length());
        versionHistory = versionHistory.substring(0, length);
        versionHistory = LinkTextHelper.wrapInDivs(versionHistory);
        // Each line that starts with three dashes after wrapping gets a longer dash rule in front.
        versionHistory = versionHistory.replaceAll("<div>---", "<div>--------- ---- --- -- -");

        // Make sure the last line [div] is complete
        int pos = versionHistory.lastIndexOf("div><div");
        // lastIndexOf finds the last boundary between two divs, and keeping pos+4 characters ends
        // the text right after the closing "div>" of the last whole div. For "<div>a</div><div>b"
        // this keeps "<div>a</div>", dropping a line that may have been cut mid-way. The trim runs
        // on every limited load, even when the file is shorter than the limit, and never on the
        // full load.
        if(pos>0 && numberOfChars>0) versionHistory = versionHistory.substring(0, pos+4);

        TextView textView = activity.findViewById(R.id.tvVersionHistory);
        LinkTextHelper.setHtmlText(activity, textView, versionHistory);
    }
    //endregion
}

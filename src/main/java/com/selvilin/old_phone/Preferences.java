package com.selvilin.old_phone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Settings screen opened from Dialer's menu; Dialer reads what is checked here.
public class Preferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.preferences);
    }
}

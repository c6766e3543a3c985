/*
 * Builds the settings screen from the preferences XML resource, then sets the version entry's
 * summary from the installed package's versionName. If the package lookup fails, the summary keeps
 * whatever the XML gave it.
 */
package com.bravelin.view.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.bravelin.R;

public final class SettingsFragment extends PreferenceFragment {
  
  private Preference mVersion;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    final PreferenceScreen prefScreen = getPreferenceScreen();
    final Context context = getActivity();
    mVersion = prefScreen.findPreference("keyVersion");
    try {
      // Flags 0 asks only for basic package info, which is enough to read versionName.
      final PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      mVersion.setSummary(getString(R.string.preferences_version_summary, appInfo.versionName));
    } catch (PackageManager.NameNotFoundException ignored) {}
    
    removeHiddenPreferences();
  }
  
  private void removeHiddenPreferences() {}
}

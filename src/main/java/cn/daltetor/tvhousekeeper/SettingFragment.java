package cn.daltetor.tvhousekeeper;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import cn.daltetor.comm.CommUtils;

/**
 * The settings list. Force mode and eye protection change through their dialogs, whose results
 * MainActivity.onActivityResult hands back here; adult mode is set by the sensor and only shown.
 */
public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    SwitchPreference mForceMode;
    SwitchPreference mEyeProtect;
    SwitchPreference mAdultMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        mForceMode = (SwitchPreference) findPreference(GreenTVModel.KEY_FORCE_MODE);
        mEyeProtect = (SwitchPreference) findPreference(GreenTVModel.KEY_KID_PROTECTED);
        mAdultMode = (SwitchPreference) findPreference(GreenTVModel.KEY_ADULT_MODE);
        mForceMode.setOnPreferenceChangeListener(this);
        mEyeProtect.setOnPreferenceChangeListener(this);
        findPreference(GreenTVModel.KEY_HELP_MANUAL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) getActivity()).onShowHelp();
                return true;
            }
        });
    }

    /**
     * The switches move only when a dialog's result comes back, or when eye protection is turned
     * off.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mForceMode) {
            Intent intent = new Intent(getActivity(), DialogPassword.class);
            // arg1 0 marks force mode as on; a right password returns the opposite, the new state.
            intent.putExtra("arg1", mForceMode.isChecked() ? 0 : 1);
            intent.putExtra("mode", DialogPassword.STATE_SET_FORCE);
            getActivity().startActivityForResult(intent, GreenTVModel.DIALOG_SET_FORCE_MODE);
        } else if ((Boolean) newValue) {
            getActivity().startActivityForResult(new Intent(getActivity(), DialogEyeProtect.class),
                    GreenTVModel.DIALOG_EYE_PROTECT);
        } else {
            setEyeProtect(false);
        }
        return false;
    }

    public void setForceMode(boolean enable) {
        mForceMode.setChecked(enable);
    }

    public void setAdultMode(boolean enable) {
        mAdultMode.setChecked(enable);
    }

    public void setEyeProtect(boolean enable) {
        mEyeProtect.setChecked(enable);
        GreenTVModel.getInstance().setEyeProtect(enable,
                CommUtils.getBooleanConfig(getActivity(), GreenTVModel.KEY_SMART_PROTECTED, true));
    }
}

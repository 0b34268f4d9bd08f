/*
 * Robolectric tests of the settings screen. Each test launches MainActivity with a sensor that
 * lacks permission and taps list items. It then opens the dialog a tap requested, using that
 * request's intent, and hands the dialog's result back to MainActivity by hand, as the system
 * would. The tests check the force-mode and unlock passwords, the eye-protection tint and its
 * saved strength, the help page, and that the switches follow the model.
 */
package cn.daltetor.tvhousekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import cn.daltetor.comm.CommUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity main;
    SettingFragment settings;
    GreenTVModel model;

    @Before
    public void setUp() {
        TvDevice.attachSensor(false);
        main = TvDevice.launch();
        settings = main.mSettingFragment;
        model = GreenTVModel.getInstance();
    }

    IntentForResult tap(int item) {
        ListView list = main.findViewById(android.R.id.list);
        // Clicking an item view built by the list's adapter runs the preference's handling. idle
        // runs the posted work, and the request for a result that this started is returned.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        TvDevice.idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    <T extends Activity> T open(Class<T> dialog, Intent intent) {
        return Robolectric.buildActivity(dialog, intent).setup().get();
    }

    void answer(IntentForResult request, Activity dialog) {
        // Delivers the dialog's result code and intent to MainActivity as the answer to the given
        // request, which MainActivity passes on to SettingFragment.
        shadowOf(main).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    View tint() {
        // The tint layout is read by reflection. A layout without a parent is not on screen and
        // counts as no tint.
        View layout = ReflectionHelpers.getField(model.mEyeFloatWin, "mFloatLayout");
        return layout.getParent() == null ? null : layout;
    }

    int tintAlpha() {
        // The tint strength is the alpha of the layout's solid background color.
        return Color.alpha(((ColorDrawable) tint().getBackground()).getColor());
    }

    @Test
    public void forceModeNeedsThePassword() {
        // Item 0 is the force-mode switch; the tap opens the password dialog instead of changing
        // the switch.
        IntentForResult request = tap(0);
        assertEquals(GreenTVModel.DIALOG_SET_FORCE_MODE, request.requestCode);
        DialogPassword dialog = open(DialogPassword.class, request.intent);
        Dialogs.type(dialog, "999");
        Dialogs.click(dialog, R.id.confirm);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the dialog open. Cancel then leaves force mode off in both the
        // model and the switch.
        assertFalse(dialog.isFinishing());
        Dialogs.click(dialog, R.id.cancel);
        answer(request, dialog);
        assertFalse(model.mFORCE_MODE);
        assertFalse(settings.mForceMode.isChecked());

        request = tap(0);
        dialog = open(DialogPassword.class, request.intent);
        Dialogs.type(dialog, GreenTVModel.DEFAULT_UNLOCK_PASSWORD);
        Dialogs.click(dialog, R.id.confirm);
        answer(request, dialog);
        // The right password turns force mode on in the model, and the switch follows the returned
        // result.
        assertTrue(model.mFORCE_MODE);
        assertTrue(settings.mForceMode.isChecked());
    }

    @Test
    public void changedPasswordIsTakenByBothDialogs() {
        DialogPassword force = open(DialogPassword.class, tap(0).intent);
        // The modify path asks for the current password first, then titles itself "New password"
        // and takes the new one.
        Dialogs.click(force, R.id.modifyPassword);
        DialogPassword modify = open(DialogPassword.class, shadowOf(force).getNextStartedActivity());
        Dialogs.type(modify, GreenTVModel.DEFAULT_UNLOCK_PASSWORD);
        Dialogs.click(modify, R.id.confirm);
        assertEquals("New password", modify.mTitle.getText().toString());
        Dialogs.type(modify, "4321");
        Dialogs.click(modify, R.id.confirm);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(modify.isFinishing());

        // The still-open force dialog takes the new password at once. A fresh dialog rejects the
        // default, and the white unlock dialog does the same.
        Dialogs.type(force, "4321");
        Dialogs.click(force, R.id.confirm);
        assertTrue(force.isFinishing());
        force = open(DialogPassword.class, tap(0).intent);
        Dialogs.type(force, GreenTVModel.DEFAULT_UNLOCK_PASSWORD);
        Dialogs.click(force, R.id.confirm);
        assertFalse(force.isFinishing());

        Intent unlock = new Intent().putExtra("mode", DialogPasswordWhite.STATE_UNLOCK);
        DialogPasswordWhite white = open(DialogPasswordWhite.class, unlock);
        Dialogs.type(white, GreenTVModel.DEFAULT_UNLOCK_PASSWORD);
        Dialogs.click(white, R.id.confirm);
        assertFalse(white.isFinishing());
        Dialogs.type(white, "4321");
        Dialogs.click(white, R.id.confirm);
        assertTrue(white.isFinishing());
    }

    @Test
    public void eyeProtectionTintsWithTheChosenStrengthAndCancelRemovesItUnsaved() {
        // Item 1 is eye protection. With the switch off, a tap only requests the dialog and shows
        // no tint; that request is dropped, and the second tap's request is used.
        tap(1);
        assertFalse(settings.mEyeProtect.isChecked());
        assertNull(tint());

        IntentForResult request = tap(1);
        assertEquals(GreenTVModel.DIALOG_EYE_PROTECT, request.requestCode);
        DialogEyeProtect dialog = open(DialogEyeProtect.class, request.intent);
        // The tint appears as soon as the dialog opens, before any choice is made.
        assertNotNull(tint());
        dialog.mProtect.performClick();
        assertEquals(View.VISIBLE, dialog.mAplha.getVisibility());
        // Each plus or minus moves the strength by 10, as 85 going to 95 below shows, so these
        // three presses net one step up. Confirming saves 85 and sets KEY_SMART_PROTECTED to
        // false.
        dialog.mPlus.performClick();
        dialog.mPlus.performClick();
        dialog.mSub.performClick();
        Dialogs.click(dialog, R.id.confirm);
        answer(request, dialog);
        assertTrue(settings.mEyeProtect.isChecked());
        assertFalse(CommUtils.getBooleanConfig(main, GreenTVModel.KEY_SMART_PROTECTED, true));
        assertEquals(85, CommUtils.getIntConfig(main, GreenTVModel.KEY_PROTECT_ALPHA, 0));
        assertEquals(85, tintAlpha());

        // A tap while protection is on turns it off at once, without a dialog; the next tap opens
        // the dialog again.
        tap(1);
        request = tap(1);
        dialog = open(DialogEyeProtect.class, request.intent);
        dialog.mPlus.performClick();
        assertEquals(95, tintAlpha());
        Dialogs.click(dialog, R.id.cancel);
        answer(request, dialog);
        // Cancel leaves the switch off and removes the tint. The unsaved 95 is dropped: reopening
        // shows the saved 85.
        TvDevice.idle();
        assertFalse(settings.mEyeProtect.isChecked());
        assertNull(tint());
        open(DialogEyeProtect.class, tap(1).intent);
        assertEquals(85, tintAlpha());
    }

    @Test
    public void helpShowsOverTheSettingsAndBackReturnsThenLeaves() {
        // Item 3 opens help over the hidden settings, and the title bar changes to Help with a
        // Return button.
        tap(3);
        assertEquals("Help", main.mTitleText.getText().toString());
        assertEquals("Return", main.mReturnButton.getText().toString());
        assertTrue(main.mHelpFragment.isVisible());
        assertTrue(settings.isHidden());

        main.mReturnButton.performClick();
        TvDevice.idle();
        assertEquals("Settings", main.mTitleText.getText().toString());
        assertEquals("Exit", main.mReturnButton.getText().toString());
        assertFalse(settings.isHidden());
        assertFalse(main.isFinishing());

        // Back with the settings showing finishes the activity; the earlier return click only went
        // back from help.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void switchesFollowTheModel() {
        model.sendSettingChangeNotify(GreenTVModel.KEY_ADULT_MODE, true);
        model.sendSettingChangeNotify(GreenTVModel.KEY_FORCE_MODE, true);
        model.setEyeProtect(false, true);
        // The changes are applied through queued work, so idle runs it before the switches are
        // checked.
        TvDevice.idle();
        assertTrue(settings.mAdultMode.isChecked());
        assertTrue(settings.mForceMode.isChecked());
        assertFalse(settings.mEyeProtect.isChecked());
    }

    @Test
    public void dialogRules() {
        Intent newPassword = new Intent().putExtra("mode", DialogPassword.STATE_INPUT_NEW).putExtra("arg1", 1);
        DialogPassword dialog = open(DialogPassword.class, newPassword);
        assertEquals("Change password", dialog.mTitle.getText().toString());
        // Backspace on an empty entry is accepted without error; after "12" it removes only the
        // last digit.
        Dialogs.click(dialog, R.id.backspace);
        Dialogs.type(dialog, "12");
        Dialogs.click(dialog, R.id.backspace);
        assertEquals("1", dialog.mPwdText.getText().toString());
        Dialogs.click(dialog, R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        // Cancel gives RESULT_CANCELED with enable false in the result. The eye dialog's cancel
        // returns enable false too.
        assertFalse(shadowOf(dialog).getResultIntent().getBooleanExtra("enable", true));

        DialogEyeProtect eye = open(DialogEyeProtect.class, new Intent());
        Dialogs.click(eye, R.id.cancel);
        assertFalse(shadowOf(eye).getResultIntent().getBooleanExtra("enable", true));
    }
}

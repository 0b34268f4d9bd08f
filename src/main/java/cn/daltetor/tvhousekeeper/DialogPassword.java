/*
 * Numeric password dialog run in one of four modes taken from the mode extra. Digit buttons build
 * mCurrentPassword, and confirm compares it with the stored password, or a built-in default when
 * none is stored. Changing the password takes two steps in one activity: verify the old one in
 * STATE_INPUT_OLD, then initUI switches to STATE_INPUT_NEW and confirm stores the next entry. In
 * the other modes a correct entry returns RESULT_OK and cancel returns RESULT_CANCELED, each with
 * an enable extra derived from arg1.
 */
package cn.daltetor.tvhousekeeper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.daltetor.comm.CommUtils;

public class DialogPassword extends Activity{
    @BindView(R.id.passwordText) EditText mPwdText;
    @BindView(R.id.title_text) TextView mTitle;
    @BindView(R.id.message) TextView mMessage;
    @BindView(R.id.modifyPassword) Button mModifyButton;
    @BindView(R.id.imageView) ImageView mImageView;

    /**
     * Digits typed so far; cleared by initUI and after a wrong entry.
     */
    String mCurrentPassword;
    int mMode;
    /**
     * Set by verifyPassword and read by onStop in unlock mode.
     */
    boolean mPasswordOK;
    /**
     * True when arg1 is 0 or missing; the enable result is its inverse on success and itself on
     * cancel.
     */
    boolean mChecked;

    public static final int STATE_SET_FORCE = 0;
    public static final int STATE_INPUT_OLD = 1;
    public static final int STATE_INPUT_NEW = 2;
    public static final int STATE_UNLOCK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ButterKnife.bind(this);
        mCurrentPassword = "";

        mChecked = getIntent().getIntExtra("arg1", 0) == 0 ;
        mMode = getIntent().getIntExtra("mode", 0);
        // A caller cannot start directly in new-password mode; it becomes STATE_INPUT_OLD so the
        // old password is checked first.
        if (mMode == STATE_INPUT_NEW) {
            mMode = STATE_INPUT_OLD;
        }

        initUI();
    }

    /**
     * Clears the entry and the verified flag before relabelling, so a check passed in one mode
     * does not carry into the next. STATE_SET_FORCE keeps the layout's own texts, and only
     * STATE_INPUT_NEW switches the field to number input.
     */
    void initUI(){
        mPwdText.setText("");
        mCurrentPassword = "";
        mPasswordOK = false;
        switch(mMode){
            case STATE_SET_FORCE:
                break;
            case STATE_INPUT_OLD:
                mTitle.setText(R.string.pwd_title_input_old);
                mMessage.setText(R.string.pwd_message_input_old);
                mModifyButton.setVisibility(View.GONE);
                break;
            case STATE_INPUT_NEW:
                mTitle.setText(R.string.pwd_title_input_new);
                mMessage.setText(R.string.pwd_message_input_new);
                mModifyButton.setVisibility(View.GONE);
                mPwdText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case STATE_UNLOCK:
                mMessage.setText(R.string.pwd_message_unlock);
                break;
        }
    }

    public boolean verifyPassword(){
        // Falls back to the built-in default until a password has been saved under this key.
        String unlockPwd = CommUtils.getStringConfig(this, "unlock_pass_closeword", "201510");
        mPasswordOK = mCurrentPassword.equals(unlockPwd);
        return mPasswordOK;
    }

    public  void onDigitClick(View view){
        switch(view.getId()){
            case R.id.d0: mCurrentPassword+="0"; break;
            case R.id.d1: mCurrentPassword+="1"; break;
            case R.id.d2: mCurrentPassword+="2"; break;
            case R.id.d3: mCurrentPassword+="3"; break;
            case R.id.d4: mCurrentPassword+="4"; break;
            case R.id.d5: mCurrentPassword+="5"; break;
            case R.id.d6: mCurrentPassword+="6"; break;
            case R.id.d7: mCurrentPassword+="7"; break;
            case R.id.d8: mCurrentPassword+="8"; break;
            case R.id.d9: mCurrentPassword+="9"; break;
            case R.id.backspace: {
                if (mCurrentPassword.length() > 0) {
                    mCurrentPassword = mCurrentPassword.substring(0, mCurrentPassword.length()-1);
                }
                break;
            }
        }
        mPwdText.setText(mCurrentPassword);
    }

    public void onDlgButtonClick(View view){
        switch(view.getId()) {

            case R.id.modifyPassword: {
                // Opens a fresh instance in old-password mode with arg1 set to 1; startActivity
                // means no result comes back here.
                Intent intent = new Intent(this, DialogPassword.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("arg1", 1);
                intent.putExtra("mode", STATE_INPUT_OLD);
                startActivity(intent);
                break;
            }

            case R.id.confirm: {
                // In new-password mode the entry is saved without further checks and the dialog
                // closes.
                if (mMode == STATE_INPUT_NEW) {
                    CommUtils.setStringConfig(this, "unlock_pass_closeword", mCurrentPassword);
                    CommUtils.showMessage(this, R.string.password_set_success);
                    finish();
                    return;
                }
                if (verifyPassword() ) {
                    switch(mMode){
                        case STATE_INPUT_OLD: {
                            mMode = STATE_INPUT_NEW;
                            initUI();
                            return ;
                        }
                        // Unlock resets the idle state and falls through to default, so it also
                        // returns the result below.
                        case STATE_UNLOCK:
                            GreenTVModel.getInstance().resetIdle();
                        default:
                            break;
                    }
                    Intent data = new Intent();
                    data.putExtra("enable", !mChecked);
                    setResult(RESULT_OK, data);
                    super.finish();
                } else {
                    // A wrong entry is cleared and the dialog stays open for another try.
                    mCurrentPassword = "";
                    mPwdText.setText(mCurrentPassword);
                    CommUtils.showMessage(this, R.string.password_error);
                }
                break;
            }
            case R.id.cancel: {
                Intent data = new Intent();
                data.putExtra("enable", mChecked );
                setResult(RESULT_CANCELED, data);
                finish();
                break;
            }
        }
    }

    @Override
    public void onStop() {
        // Runs on any stop, including cancel or leaving the screen, so in unlock mode showNoDevice
        // is called unless the password was accepted.
        if (mMode == STATE_UNLOCK && !mPasswordOK) {
            GreenTVModel.getInstance().showNoDevice();
        }
        super.onStop();
    }
}

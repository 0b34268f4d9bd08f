/*
 * Dialog-style activity for the eye-protection mask. A checkbox picks smart or manual mode, and in
 * manual mode a seek bar sets the mask alpha. Each change goes straight to GreenTVModel. Config is
 * written only on confirm, and cancel re-applies the saved alpha.
 */
package cn.daltetor.tvhousekeeper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.daltetor.comm.CommUtils;

public class DialogEyeProtect extends Activity implements SeekBar.OnSeekBarChangeListener, CheckBox.OnCheckedChangeListener{
    @BindView(R.id.protect) CheckBox mProtect;
    @BindView(R.id.alpha) SeekBar mAplha;
    @BindView(R.id.plus)  ImageButton mPlus;
    @BindView(R.id.sub) ImageButton mSub;
    @BindView(R.id.manal_protectd) View mManalPanel;

    /**
     * Amount the plus and minus handlers move the seek bar by.
     */
    public static final int alphaStep = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_eye_protect);
        ButterKnife.bind(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //init protect mode
        boolean automaticMode = CommUtils.getBooleanConfig(this, "smart_protected", true);
        // Runs before the listeners are attached at the end of onCreate, so this setChecked and
        // the setProgress below fire no callbacks. The saved alpha defaults to 75.
        setProtect(automaticMode);

        //init alpha
        int alpha = CommUtils.getIntConfig(this, "protect_alpha", 75);
        Log.d("TVK" , " EyeProtect alpha " + alpha);
        mAplha.setProgress(alpha);

        //init event
        mProtect.setOnCheckedChangeListener(this);
        mAplha.setOnSeekBarChangeListener(this);
    }

    public void onAphlaPlus(View view){
        int alpha = mAplha.getProgress();
        // Steps up only while a full step stays below the maximum: with a maximum of 100, 85
        // becomes 95 but 90 stays 90.
        if (alpha < mAplha.getMax() - alphaStep) alpha = alpha + alphaStep;
        mAplha.setProgress(alpha);
    }

    public void onAphlaSub(View view){
        int alpha = mAplha.getProgress();
        // Steps down only when a full step fits, so 5 stays 5 and progress never goes negative.
        if (alpha >= alphaStep) alpha = alpha - alphaStep;
        mAplha.setProgress(alpha);
    }

    public void setProtect(boolean isSmart){
        // Smart mode makes plus and minus unclickable and hides the seek bar. setEyeProtect always
        // gets true as its first argument and the mode as its second.
        mPlus.setClickable(!isSmart);
        mSub.setClickable(!isSmart);
        if (isSmart)
        {
            mAplha.setVisibility(View.GONE);
        }else{
            mAplha.setVisibility(View.VISIBLE);
        }
        mProtect.setChecked(isSmart);
        GreenTVModel.getInstance().setEyeProtect(true, isSmart);
    }

    public void onDlgButtonClick(View view){
        switch(view.getId()){
            case R.id.confirm:
            {
                Intent data = new Intent();
                data.putExtra("enable", true);
                setResult(RESULT_OK, data);
                // Only confirm persists the mode and the alpha.
                CommUtils.setBooleanConfig(this, "smart_protected", mProtect.isChecked());
                CommUtils.setIntConfig(this, "protect_alpha", mAplha.getProgress());
                finish();
                break;
            }

            case R.id.cancel: {
                // Re-applies the last saved alpha, discarding unsaved seek bar changes; the mode
                // is not reset here.
                GreenTVModel.getInstance().setMaskAlpha(CommUtils.getIntConfig(this, "protect_alpha", 75));
                Intent data = new Intent();
                data.putExtra("enable", false );
                setResult(RESULT_CANCELED, data);
                finish();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress reaches the model only in manual mode.
        if(!mProtect.isChecked()) {
            GreenTVModel.getInstance().setMaskAlpha(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
        setProtect(check);
    }
}

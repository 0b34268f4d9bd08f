/*
 * Hosts the main screen: it shows the settings fragment, swaps in a help fragment on request, and
 * on creation starts the model and asks GreenTVService to run. The back button and the screen's
 * return button share onReturn, which closes help when it is showing and otherwise finishes the
 * activity. Setting changes broadcast elsewhere in the app reach the settings fragment through a
 * receiver on the application context. Dialog results come back through onActivityResult.
 */
package cn.daltetor.tvhousekeeper;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tencent.bugly.beta.Beta;

public class MainActivity extends Activity {
	Handler mRecvHandler;
	/**
	 * Set in onCreate so the static hidden() can finish the current screen from outside the
	 * activity; cleared in onDestroy so a finished screen is not kept.
	 */
	public static MainActivity mInstance = null;

	HelpFragment mHelpFragment = null;
	SettingFragment mSettingFragment;
	FragmentManager mFragmentManager;

	@BindView(R.id.title_text)
	protected TextView mTitleText;

	@BindView(R.id.back_button)
	protected Button mReturnButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);

		mInstance = this;
		mFragmentManager = getFragmentManager();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		mSettingFragment = new SettingFragment();
		transaction.add(R.id.frag_content,mSettingFragment);
		transaction.commit();
		// Forwards messages to the model on the main thread, like the service's handler.
		mRecvHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				GreenTVModel.getInstance().handleMessage(msg);
			}
		};
		// Registered on the application context, so onDestroy must unregister it through that same
		// context.
		registerSettingRecv();
		GreenTVModel.getInstance().start(this);
		GreenTVService.actionStart(this);
		Beta.checkUpgrade(false,false);
	}

	private void registerSettingRecv(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.daltetor.action.setting.change");
		getApplicationContext().registerReceiver(mDevReceiver,intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unregisterReceiver(mDevReceiver);
		if (mInstance == this)
			mInstance = null;
	}

	public static void start(Context context){
		Intent intent = new Intent(context,MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
		// such as a service or receiver.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}

	public static void hidden(){
		if (mInstance!= null)
			mInstance.finish();
	}

	@OnClick(R.id.back_button)
	public void onClickReturn(){
		onReturn();
	}

	/**
	 * Returns true only when help was closed. Otherwise it finishes the activity and returns
	 * false, so onBackPressed also runs the default back handling.
	 */
	public boolean onReturn(){
		boolean handled=false;
		if (mHelpFragment!=null) {
			onHideHelp();
			handled = true;
		} else {
			finish();
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		if (!onReturn())
			super.onBackPressed();
	}

	public void onShowHelp(){
		// The guard keeps a second call from adding a second help fragment. The settings fragment
		// is hidden, not removed, so its state survives until onHideHelp shows it again.
		if (mHelpFragment == null) {
			mHelpFragment = new HelpFragment();
			mTitleText.setText(R.string.help_manual);
			mReturnButton.setText(R.string.return2);
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.hide(mSettingFragment);
			transaction.add(R.id.frag_content,mHelpFragment);
			transaction.commit();
		}
	}

	public void onHideHelp(){
		if (mHelpFragment == null)
			return;
		mTitleText.setText(R.string.main_title);
		mReturnButton.setText(R.string.exit);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.show(mSettingFragment);
		transaction.remove(mHelpFragment);
		transaction.commit();
		// Clearing the field is what tells onReturn and onShowHelp that help is gone.
		mHelpFragment=null;
	}

	private final BroadcastReceiver mDevReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The key extra names the setting and enable gives its new value, false when missing;
			// keys other than the three handled here are ignored.
			if (action.equals("cn.daltetor.action.setting.change")) {
				String key = intent.getStringExtra("key");
				boolean enable = intent.getBooleanExtra("enable",false);
				if (key.equals("pref_force_mode")){
					mSettingFragment.setForceMode(enable);
				}
				else if (key.equals("adult_mode")){
					mSettingFragment.setAdultMode(enable);
				}else if (key.equals("pref_kid_protected")){
					mSettingFragment.setEyeProtect(enable);
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The force dialog's result updates force mode in both the model and the fragment; the
		// eye dialog's updates only the fragment's eye-protect state. A null result intent changes
		// nothing.
		switch (requestCode){
			case GreenTVModel.DIALOG_SET_FORCE_MODE:
				if (data != null){
					boolean force = data.getBooleanExtra("enable",false);
					GreenTVModel.getInstance().setForceMode(force);
					mSettingFragment.setForceMode(force);
				}
				break;
			case GreenTVModel.DIALOG_EYE_PROTECT:
				if (data != null){
					boolean enable = data.getBooleanExtra("enable",false);
					mSettingFragment.setEyeProtect(enable);
				}
				break;
			default:
				break;
		}
	}


}

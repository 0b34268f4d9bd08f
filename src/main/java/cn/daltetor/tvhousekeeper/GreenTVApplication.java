package cn.daltetor.tvhousekeeper;

import android.app.Application;

/**
 * Holds the one GreenTVModel, which casts its context to this class and is reached through
 * GreenTVModel.getInstance().
 */
public class GreenTVApplication extends Application {
	public GreenTVModel mTvModel;

	@Override
	public void onCreate() {
		super.onCreate();
		mTvModel = new GreenTVModel(this);
	}
}

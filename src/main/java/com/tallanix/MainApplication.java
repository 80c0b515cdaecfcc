/*
 * Application subclass that runs once at process start. It stores itself in a static field,
 * initializes three data singletons with the application context and configures the global
 * ImageLoader. It then sets up AVOS cloud in turn: subclass registration, initialization,
 * production mode, push routing, saving the installation and crash reporting.
 */
package com.tallanix;

import android.app.Application;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.PushService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.messageactivity.MessageActivity;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.LocalFavoriteData;
import com.tallanix.services.MessageData;
import com.tallanix.statusactivity.StatusCommentItem;

public class MainApplication extends Application {
	
	public static final int DB_VER = 4;
	public static final String DB_NAME = "chat.db3";
	public static MainApplication ctx;
	public static boolean debug=true;
	public static MainApplication getInstance(){
		return ctx;
	}

	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this instance from here on; before onCreate it returns
		// null.
		ctx = this;
		HostPointHistoryData.getInstance().initialize(this);
		
		LocalFavoriteData.getInstance().initialize(this);
		
		MessageData.getInstance().initialize(this);

		// By default images are cached in memory and on disk. Only one size per image is kept in
		// memory, disk files are named by MD5, the disk cache is 50 * 1024 * 1024 = 52428800
		// bytes, and loads run in FIFO order.
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPriority(Thread.NORM_PRIORITY)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(
				new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisk(true).build())
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// ImageLoader must be initialized before any displayImage call, such as those in the list
		// adapters.
		ImageLoader.getInstance().init(config);
		
		//register subclass
		AVObject.registerSubclass(StatusCommentItem.class);
		//初始化avos
		AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");
		AVCloud.setProductionMode(true);
		// A push with no channel opens MapActivity, while pushes on the "message" channel open
		// MessageActivity.
		PushService.setDefaultPushCallback(this, MapActivity.class);
		PushService.subscribe(this, "message", MessageActivity.class);
		AVInstallation.getCurrentInstallation().saveInBackground();
		AVAnalytics.enableCrashReport(this, true);
	}
}

// Stand-in for the cloud SDK's AVOSCloud: starts the in-process backend (Store) and runs calls off the caller's thread.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AVOSCloud {
	public static Context applicationContext;

	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "avos");
		t.setDaemon(true);
		return t;
	});

	/** Starts an empty backend and remembers the app's context. */
	public static void initialize(Context context, String applicationId, String clientKey) {
		applicationContext = context.getApplicationContext();
		Store.reset(applicationContext.getFilesDir());
		AVUser.current = null;
		AVInstallation.current = null;
	}

	interface Job<R> {
		R run() throws AVException;
	}

	interface Done<R> {
		void done(R result, AVException e);
	}

	/** Runs job on a worker thread and hands its outcome to done on the main thread. */
	static <R> void inBackground(Job<R> job, Done<R> done) {
		pool.execute(() -> {
			R result = null;
			AVException error = null;
			try {
				result = job.run();
			} catch (AVException e) {
				error = e;
			} catch (RuntimeException e) {
				e.printStackTrace();
				error = new AVException(AVException.OTHER_CAUSE, e.toString());
			}
			if (done != null) {
				R r = result;
				AVException x = error;
				onMain(() -> done.done(r, x));
			}
		});
	}

	static void onMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

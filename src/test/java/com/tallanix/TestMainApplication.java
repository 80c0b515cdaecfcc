package com.tallanix;

import java.lang.reflect.Field;

import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.LocalFavoriteData;
import com.tallanix.services.MessageData;

import de.greenrobot.event.EventBus;

/**
 * Robolectric runs this (by its name) instead of MainApplication, in one class loader for all tests.
 * It drops the static state a real process starts without, so each test's MainApplication.onCreate
 * registers its singletons on a fresh EventBus, as in a new process.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		reset(EventBus.class, "defaultInstance");
		reset(HostPointHistoryData.class, "mInstance");
		reset(LocalFavoriteData.class, "mInstance");
		reset(MessageData.class, "mInstance");
		super.onCreate();
	}

	private static void reset(Class<?> cls, String field) {
		try {
			Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

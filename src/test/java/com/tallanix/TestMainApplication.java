package com.tallanix;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Robolectric runs this twin of MainApplication for each test. Static state lives on between tests while the
 * application starts again each time: the app's singletons would register with the old EventBus a second time.
 */
public class TestMainApplication extends MainApplication {
	@Override
	public void onCreate() {
		try {
			Field instance = EventBus.class.getDeclaredField("defaultInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}

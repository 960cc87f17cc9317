package pl.meldabex.wu;

import java.lang.reflect.Field;
import java.util.HashMap;

import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Utils;

/** The app as each test starts it: a fresh process, so the singletons' caches start empty. */
public class TestWUApplication extends WUApplication {
	@Override
	public void onCreate() {
		try {
			for (Field f : Globals.class.getDeclaredFields()) {
				f.setAccessible(true);
				f.set(null, f.getType() == HashMap.class ? new HashMap<Class<?>, Object>() : null);
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		Utils.lastBackTime = 0;
		AppTest.startServer();
		super.onCreate();
	}
}

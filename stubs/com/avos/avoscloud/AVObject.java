// Stand-in for the cloud SDK's AVObject: a row of a backend class, kept in the in-process Store.
package com.avos.avoscloud;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rows stay in this process's Store, so no call reaches the network, unlike the SDK.
 */
public class AVObject {
	static final Map<String, Class<? extends AVObject>> classes = new HashMap<>();
	static {
		classes.put("_User", AVUser.class);
		classes.put("_Status", AVStatus.class);
		classes.put("_Installation", AVInstallation.class);
	}

	String className;
	String objectId;
	Date createdAt, updatedAt;
	final Map<String, Object> data = new HashMap<>();
	/** Keys put since the last save or load: a save writes only these. */
	final Set<String> dirty = new HashSet<>();

	public AVObject() {
		AVClassName name = getClass().getAnnotation(AVClassName.class);
		className = name != null ? name.value() : getClass().getSimpleName();
	}

	public AVObject(String className) {
		this.className = className;
	}

	public static <T extends AVObject> void registerSubclass(Class<T> cls) {
		classes.put(cls.getAnnotation(AVClassName.class).value(), cls);
	}

	static AVObject create(String className) {
		Class<? extends AVObject> cls = classes.get(className);
		return cls == null ? new AVObject(className) : newInstance(cls);
	}

	static <T extends AVObject> T newInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static AVObject createWithoutData(String className, String objectId) {
		AVObject o = create(className);
		o.objectId = objectId;
		return o;
	}

	public String getObjectId() {
		return objectId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void put(String key, Object value) {
		data.put(key, value);
		dirty.add(key);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public boolean has(String key) {
		return data.get(key) != null;
	}

	public String getString(String key) {
		Object v = data.get(key);
		return v instanceof String ? (String) v : null;
	}

	public int getInt(String key) {
		Object v = data.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public long getLong(String key) {
		Object v = data.get(key);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	public double getDouble(String key) {
		Object v = data.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(data.get(key));
	}

	public Date getDate(String key) {
		Object v = data.get(key);
		return v instanceof Date ? (Date) v : null;
	}

	public AVFile getAVFile(String key) {
		Object v = data.get(key);
		return v instanceof AVFile ? (AVFile) v : null;
	}

	public AVUser getAVUser(String key) {
		Object v = data.get(key);
		return v instanceof AVUser ? (AVUser) v : null;
	}

	public <T extends AVObject> AVRelation<T> getRelation(String key) {
		return new AVRelation<T>(this, key);
	}

	/** Loads this object's fields from the backend. */
	public AVObject fetch() throws AVException {
		Store.fetch(this);
		return this;
	}

	public void save() throws AVException {
		Store.save(this);
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(SaveCallback callback) {
		AVOSCloud.inBackground(() -> {
			save();
			return null;
		}, callback == null ? null : (r, e) -> callback.done(e));
	}

	public void delete() throws AVException {
		Store.delete(className, objectId);
	}
}

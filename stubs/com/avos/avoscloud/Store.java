// Stand-in for the cloud service's backend: its classes (tables of rows) in memory, its files on local disk,
// its server-side rules (schema defaults, status comment/like rows, comment pushes) and its SMS gateway (the log).
package com.avos.avoscloud;

import android.util.Log;

import org.json.simple.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * Keeps each class as a table of rows keyed by objectId, and every entry point takes one shared
 * lock, so calls run one at a time. Saves, fetches and queries cross between AVObject and row
 * through encode and decode: objects and files are stored as Ptr values and read back as client
 * objects, and relations are Rel id sets copied at each crossing. save assigns ids and dates,
 * applies the new-row rules in created, then copies any backend-set fields onto the object. find
 * filters rows by the query's where triples, its relation ids and sinceId, sorts them by its order
 * keys, then applies skip and limit.
 */
final class Store {
	/** A stored pointer to another row. */
	record Ptr(String cls, String id) {
	}

	/** A stored relation: the ids of the linked rows of class cls. */
	static final class Rel {
		String cls;
		final LinkedHashSet<String> ids = new LinkedHashSet<>();

		Rel(String cls) {
			this.cls = cls;
		}

		Rel copy() {
			Rel r = new Rel(cls);
			r.ids.addAll(ids);
			return r;
		}
	}

	private static final List<String> SYSTEM = Arrays.asList("objectId", "createdAt", "updatedAt", "password");
	private static final Object lock = new Object();
	private static final Random random = new Random();
	private static final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
	/** Phone number to the last SMS code sent to it, per purpose. */
	static final Map<String, String> verifyCodes = new HashMap<>(), resetCodes = new HashMap<>();
	private static File dir;
	private static long lastTime, messageId;

	static void reset(File filesDir) {
		synchronized (lock) {
			// Rows and SMS codes live only in memory, so reset, or the end of the process, loses
			// every row, unlike the real service, which keeps its data between app runs; the files
			// already written under the avos folder stay on disk but lose their _File rows.
			tables.clear();
			verifyCodes.clear();
			resetCodes.clear();
			messageId = 0;
			dir = new File(filesDir, "avos");
			dir.mkdirs();
		}
	}

	private static Map<String, Map<String, Object>> table(String cls) {
		return tables.computeIfAbsent(cls, k -> new LinkedHashMap<>());
	}

	/** Strictly increasing, so creation order is also date order. */
	private static Date now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return new Date(lastTime);
	}

	private static Map<String, Object> insert(String cls, Map<String, Object> fields) {
		Map<String, Object> row = new HashMap<>(fields);
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		row.put("objectId", id);
		Date now = now();
		row.put("createdAt", now);
		row.put("updatedAt", now);
		table(cls).put(id, row);
		return row;
	}

	private static AVException notFound(String cls) {
		return new AVException(AVException.OBJECT_NOT_FOUND, "no such " + cls);
	}

	// ---- objects

	static void save(AVObject o) throws AVException {
		synchronized (lock) {
			Map<String, Object> fields = new HashMap<>();
			for (String key : o.dirty)
				fields.put(key, encode(o.data.get(key), true));
			Map<String, Object> row;
			if (o.objectId == null) {
				row = insert(o.className, fields);
				created(o.className, row);
			} else {
				row = table(o.className).get(o.objectId);
				if (row == null)
					throw notFound(o.className);
				row.putAll(fields);
				row.put("updatedAt", now());
			}
			o.objectId = (String) row.get("objectId");
			o.createdAt = (Date) row.get("createdAt");
			o.updatedAt = (Date) row.get("updatedAt");
			o.dirty.clear();
			// fields the backend set itself
			for (Map.Entry<String, Object> e : row.entrySet())
				if (!SYSTEM.contains(e.getKey()) && !o.data.containsKey(e.getKey()))
					o.data.put(e.getKey(), decode(e.getValue(), false));
		}
	}

	static void fetch(AVObject o) throws AVException {
		synchronized (lock) {
			Map<String, Object> row = o.objectId == null ? null : table(o.className).get(o.objectId);
			if (row == null)
				throw notFound(o.className);
			load(o, row, new ArrayList<String>());
		}
	}

	static void delete(String cls, String id) throws AVException {
		synchronized (lock) {
			if (id == null || table(cls).remove(id) == null)
				throw notFound(cls);
		}
	}

	/** The backend's rules for new rows. */
	private static void created(String cls, Map<String, Object> row) {
		if (cls.equals("_User")) {
			// schema default of identityVerificationStatus: 2, unverified
			row.putIfAbsent("identityVerificationStatus", 2);
		} else if (cls.equals("_Status")) {
			row.put("messageId", ++messageId);
			row.put("commentsId", insert("StatusComments", relationRow("comments", "StatusCommentItem")).get("objectId"));
			row.put("likesId", insert("StatusLikes", relationRow("likes", "_User")).get("objectId"));
		} else if (cls.equals("StatusCommentItem")) {
			Map<String, Object> status = table("_Status").get(row.get("parentStatusId"));
			if (status == null)
				return;
			Map<String, Object> comments = table("StatusComments").get(status.get("commentsId"));
			if (comments != null)
				((Rel) comments.get("comments")).ids.add((String) row.get("objectId"));
			Map<String, Object> owner = pointed(status.get("source"));
			Map<String, Object> writer = pointed(row.get("source"));
			if (owner == null)
				return;
			Map<String, Object> push = new HashMap<>();
			Object name = writer == null ? "" : writer.get(writer.get("nickname") != null ? "nickname" : "username");
			push.put("alert", name + ": " + row.get("text"));
			push.put("username", owner.get("username"));
			push.put("tag", "msgcomment");
			PushService.push((String) owner.get("installationId"), JSONObject.toJSONString(push));
		}
	}

	private static Map<String, Object> relationRow(String key, String targetClass) {
		Map<String, Object> fields = new HashMap<>();
		fields.put(key, new Rel(targetClass));
		return fields;
	}

	private static Map<String, Object> pointed(Object ptr) {
		return ptr instanceof Ptr ? table(((Ptr) ptr).cls()).get(((Ptr) ptr).id()) : null;
	}

	/** A value as the backend keeps it; with save, unsaved objects and files it points to are saved first. */
	private static Object encode(Object v, boolean save) throws AVException {
		if (v instanceof AVFile f) {
			if (save && f.objectId == null)
				saveFile(f);
			return new Ptr("_File", f.objectId);
		}
		if (v instanceof AVObject o) {
			if (save && o.objectId == null)
				save(o);
			return new Ptr(o.className, o.objectId);
		}
		if (v instanceof Rel r)
			return r.copy();
		if (v instanceof Collection<?> c) {
			List<Object> list = new ArrayList<>();
			for (Object e : c)
				list.add(encode(e, save));
			return list;
		}
		if (v instanceof Map<?, ?> m) {
			if ("Pointer".equals(m.get("__type")))
				return new Ptr((String) m.get("className"), (String) m.get("objectId"));
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : m.entrySet())
				map.put((String) e.getKey(), encode(e.getValue(), save));
			return map;
		}
		return v;
	}

	/**
	 * A stored value as the client reads it: a pointer is an object (filled when included), a file pointer an
	 * AVFile, and a pointer inside a list its JSON form {__type, className, objectId}.
	 */
	private static Object decode(Object v, boolean include) {
		if (v instanceof Ptr p) {
			Map<String, Object> row = table(p.cls()).get(p.id());
			if (p.cls().equals("_File")) {
				AVFile f = new AVFile(row == null ? null : (String) row.get("name"), null);
				f.objectId = p.id();
				f.url = row == null ? null : (String) row.get("url");
				return f;
			}
			AVObject o = AVObject.createWithoutData(p.cls(), p.id());
			if (include && row != null)
				load(o, row, new ArrayList<String>());
			return o;
		}
		if (v instanceof Rel r)
			return r.copy();
		if (v instanceof List<?> l) {
			ArrayList<Object> list = new ArrayList<>();
			for (Object e : l) {
				if (e instanceof Ptr p) {
					Map<String, Object> m = new HashMap<>();
					m.put("__type", "Pointer");
					m.put("className", p.cls());
					m.put("objectId", p.id());
					list.add(m);
				} else
					list.add(decode(e, false));
			}
			return list;
		}
		if (v instanceof Map<?, ?> m) {
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<?, ?> e : m.entrySet())
				map.put((String) e.getKey(), decode(e.getValue(), false));
			return map;
		}
		return v;
	}

	private static void load(AVObject o, Map<String, Object> row, List<String> include) {
		o.objectId = (String) row.get("objectId");
		o.createdAt = (Date) row.get("createdAt");
		o.updatedAt = (Date) row.get("updatedAt");
		o.data.clear();
		o.dirty.clear();
		for (Map.Entry<String, Object> e : row.entrySet())
			if (!SYSTEM.contains(e.getKey()))
				o.data.put(e.getKey(), decode(e.getValue(), include.contains(e.getKey())));
	}

	// ---- queries

	static String relationClass(AVObject parent, String key) {
		synchronized (lock) {
			Map<String, Object> row = parent.objectId == null ? null : table(parent.className).get(parent.objectId);
			Object rel = parent.data.get(key) instanceof Rel ? parent.data.get(key) : row == null ? null : row.get(key);
			return rel instanceof Rel ? ((Rel) rel).cls : parent.className;
		}
	}

	static List<AVObject> find(AVQuery<?> q, int skip, int limit) throws AVException {
		synchronized (lock) {
			List<Object[]> where = new ArrayList<>();
			for (Object[] w : q.where)
				where.add(new Object[] { w[0], w[1], encode(w[2], false) });
			Collection<String> ids = null;
			if (q.relation != null) {
				AVObject parent = q.relation.parent;
				Map<String, Object> row = parent.objectId == null ? null : table(parent.className).get(parent.objectId);
				Object rel = row != null ? row.get(q.relation.key) : parent.data.get(q.relation.key);
				ids = rel instanceof Rel ? ((Rel) rel).ids : new ArrayList<String>();
			}
			long sinceId = q instanceof AVStatusQuery ? ((AVStatusQuery) q).sinceId : 0;
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> row : table(q.className).values())
				if ((ids == null || ids.contains(row.get("objectId"))) && matches(row, where)
						&& (sinceId <= 0 || ((Number) row.get("messageId")).longValue() > sinceId))
					rows.add(row);
			rows.sort((a, b) -> {
				for (String key : q.order) {
					boolean desc = key.startsWith("-");
					int c = compare(a.get(desc ? key.substring(1) : key), b.get(desc ? key.substring(1) : key));
					if (c != 0)
						return desc ? -c : c;
				}
				return 0;
			});
			List<AVObject> out = new ArrayList<>();
			for (int i = Math.max(skip, 0); i < rows.size() && (limit < 0 || out.size() < limit); i++) {
				AVObject o = AVObject.create(q.className);
				load(o, rows.get(i), q.include);
				out.add(o);
			}
			return out;
		}
	}

	private static boolean matches(Map<String, Object> row, List<Object[]> where) {
		for (Object[] w : where) {
			Object v = row.get((String) w[0]);
			boolean ok;
			if (w[1].equals("in")) {
				ok = false;
				for (Object e : (Collection<?>) w[2])
					ok |= same(v, e);
			} else
				ok = same(v, w[2]) == w[1].equals("=");
			if (!ok)
				return false;
		}
		return true;
	}

	/** Equal values; a list holds the value when it contains it. */
	private static boolean same(Object stored, Object v) {
		if (stored instanceof List<?> l && !(v instanceof List)) {
			for (Object e : l)
				if (same(e, v))
					return true;
			return false;
		}
		if (stored instanceof Ptr a && v instanceof Ptr b)
			return Objects.equals(a.id(), b.id());
		if (stored instanceof Number a && v instanceof Number b)
			return a.doubleValue() == b.doubleValue();
		return Objects.equals(stored, v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : 0;
	}

	// ---- files

	static void saveFile(AVFile f) throws AVException {
		synchronized (lock) {
			if (f.objectId != null)
				return;
			try {
				byte[] bytes = f.bytes != null ? f.bytes : Files.readAllBytes(new File(f.path).toPath());
				String name = f.name == null ? "file" : f.name.replaceAll("[^\\w.-]", "_");
				File file = new File(dir, UUID.randomUUID().toString().substring(0, 8) + "-" + name);
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(bytes);
				}
				Map<String, Object> fields = new HashMap<>();
				fields.put("name", f.name);
				fields.put("url", "file://" + file.getAbsolutePath());
				fields.put("size", bytes.length);
				Map<String, Object> row = insert("_File", fields);
				f.objectId = (String) row.get("objectId");
				f.url = (String) row.get("url");
			} catch (IOException e) {
				throw new AVException(AVException.OTHER_CAUSE, e.toString());
			}
		}
	}

	// ---- users

	private static Map<String, Object> userWith(String key, Object value) {
		for (Map<String, Object> row : table("_User").values())
			if (value != null && value.equals(row.get(key)))
				return row;
		return null;
	}

	static void signUp(AVUser user) throws AVException {
		synchronized (lock) {
			String name = user.getUsername(), phone = user.getMobilePhoneNumber();
			if (name == null || name.isEmpty())
				throw new AVException(AVException.USERNAME_MISSING, "username is missing");
			if (user.getString("password") == null || user.getString("password").isEmpty())
				throw new AVException(AVException.PASSWORD_MISSING, "password is missing");
			if (userWith("username", name) != null)
				throw new AVException(AVException.USERNAME_TAKEN, "username has already been taken");
			if (userWith("mobilePhoneNumber", phone) != null)
				throw new AVException(AVException.USER_MOBILE_PHONENUMBER_TAKEN, "mobile phone number has already been taken");
			save(user);
			user.data.remove("password");
			if (phone != null)
				sendCode(verifyCodes, phone);
		}
	}

	static void logIn(AVUser user, String username, String password) throws AVException {
		synchronized (lock) {
			Map<String, Object> row = userWith("username", username);
			if (row == null)
				throw new AVException(AVException.USER_DOESNOT_EXIST, "could not find user");
			if (!Objects.equals(row.get("password"), password))
				throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "the username and password mismatch");
			load(user, row, new ArrayList<String>());
		}
	}

	/** "Texts" a fresh six-digit code to phone: it is written to the log, tag AVOS, at the end of the message. */
	static void sendCode(Map<String, String> codes, String phone) throws AVException {
		synchronized (lock) {
			if (userWith("mobilePhoneNumber", phone) == null)
				throw new AVException(AVException.MOBILE_PHONE_NOT_FOUND, "no user with mobile phone number " + phone);
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			Log.i("AVOS", "SMS to " + phone + ", verification code: " + code);
		}
	}

	/** The user whose phone was last sent code, which is used up. */
	private static Map<String, Object> useCode(Map<String, String> codes, String code) throws AVException {
		for (Map.Entry<String, String> e : codes.entrySet())
			if (e.getValue().equals(code)) {
				codes.remove(e.getKey());
				Map<String, Object> row = userWith("mobilePhoneNumber", e.getKey());
				if (row != null)
					return row;
				break;
			}
		throw new AVException(AVException.INVALID_SMS_CODE, "invalid SMS code");
	}

	static void verifyPhone(String code) throws AVException {
		synchronized (lock) {
			useCode(verifyCodes, code).put("mobilePhoneVerified", true);
		}
	}

	static void resetPassword(String code, String password) throws AVException {
		synchronized (lock) {
			useCode(resetCodes, code).put("password", password);
		}
	}
}

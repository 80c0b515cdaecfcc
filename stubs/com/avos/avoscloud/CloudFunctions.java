/*
 * Stand-in for the app's cloud code, the server-side functions of the AVOS Cloud backend that the app calls
 * by name through AVCloud.callFunction / callFunctionInBackground. Each one works on the objects the stand-in
 * backend stores, through the same SDK API the app uses, and answers in the shape its caller parses.
 *
 * Stored classes: Visit (guestUsername, hostUsername, message, reqStatus -1 sent / 0 accepted / 1 rejected,
 * done, startedAt, guestComment + guestRate written by the guest, hostComment + hostRate written by the host),
 * UserMessage (username, visitID: one per party of a visit), Favorite (username, favoredUsername), Report,
 * IdentVerifRequest. A user's guest rate (getUserGuestRate) is what guests gave him as a host, his host rate
 * (getUserHostRate) what hosts gave him as a guest: the meaning of the keys guestRate/hostRate.
 */
package com.avos.avoscloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
class CloudFunctions {
	/** The same guest may ask the same host again only this long after his last request. */
	private static final long REQUEST_INTERVAL = 10 * 60 * 1000L;
	private static final Random RANDOM = new Random();

	static Object call(String name, Map<String, Object> p) throws AVException {
		switch (name) {
		case "getUserGuestRate":
			return aveRate("hostUsername", (String) p.get("username"), "guestRate");
		case "getUserHostRate":
			return aveRate("guestUsername", (String) p.get("username"), "hostRate");
		case "getFavorites":
			return getFavorites((String) p.get("username"));
		case "addFavorites":
		case "removeFavorites":
			setFavorites(name.equals("addFavorites"), (String) p.get("username"), p.get("favoredUsername"));
			return null;
		case "isLike":
			Object u = p.get("username");
			return likes(p).getRelation("likes").getQuery()
					.whereEqualTo("username", u instanceof AVUser ? ((AVUser) u).getUsername() : u).count() > 0;
		case "like":
		case "cancelLike":
			AVObject likes = likes(p);
			AVUser user = user((String) p.get("username"));
			if (name.equals("like")) {
				likes.getRelation("likes").add(user);
			} else {
				likes.getRelation("likes").remove(user);
			}
			likes.save();
			return null;
		case "getUserComments":
			return getUserComments(p);
		case "setUserComments":
			AVObject visit = first("Visit", p.get("visitID"));
			String side = ((Number) p.get("type")).intValue() == 0 ? "guest" : "host";
			visit.put(side + "Comment", p.get("comment"));
			visit.put(side + "Rate", ((Number) p.get("rate")).doubleValue());
			visit.save();
			return null;
		case "sendVisitRequest":
			return sendVisitRequest((String) p.get("guestUsername"), (String) p.get("hostUsername"),
					(String) p.get("message"));
		case "dealCouchReq":
			visit = first("Visit", p.get("visitID"));
			long status = ((Number) p.get("reqStatus")).longValue();
			visit.put("reqStatus", status);
			// 接受即开始拜访: 双方从此可以互评
			if (status == 0) {
				visit.put("done", true);
				visit.put("startedAt", new Date());
			}
			visit.save();
			push(visit.getString("guestUsername"), "msgreceiver", status == 0 ? "Your visit request was accepted"
					: "Your visit request was declined");
			return null;
		case "getUserMessages":
			AVQuery<AVObject> q = AVQuery.<AVObject>getQuery("UserMessage").whereEqualTo("username", p.get("username"))
					.addDescendingOrder("createdAt");
			q.setSkip(((Number) p.get("from")).intValue());
			q.setLimit(((Number) p.get("count")).intValue());
			JSONArray results = new JSONArray();
			for (AVObject m : q.find()) {
				results.add(message(m));
			}
			return results(results);
		case "getSingleUserMessage":
			return message(first("UserMessage", p.get("messageID"))).toJSONString();
		case "removeUserMessages":
			first("UserMessage", p.get("messageID")).delete();
			return null;
		case "getCaptcha":
			return getCaptcha();
		case "reportUser":
			save("Report", p, "reporter", "beReporter", "content");
			return null;
		case "requestIdentVerif":
			save("IdentVerifRequest", p, "username", "name", "certifCode", "certifType", "certifImage");
			user = user((String) p.get("username"));
			user.put("identityVerificationStatus", 1); // Defines.IdVerifyStatus.ID_VERIFING
			user.save();
			return null;
		default:
			throw new AVException(AVException.SCRIPT_ERROR, "No cloud function named " + name);
		}
	}

	/** {"aveRate": "<mean>"} of the rates other parties left in rateKey on the visits where userKey is username. */
	private static String aveRate(String userKey, String username, String rateKey) throws AVException {
		JSONObject o = new JSONObject();
		double rate = average(userKey, username, rateKey);
		o.put("aveRate", rate == 0 ? "0" : String.valueOf(rate));
		return o.toJSONString();
	}

	private static double average(String userKey, String username, String rateKey) throws AVException {
		double sum = 0;
		int n = 0;
		for (AVObject v : AVQuery.<AVObject>getQuery("Visit").whereEqualTo(userKey, username).find()) {
			double rate = v.getDouble(rateKey);
			if (rate > 0) {
				sum += rate;
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	private static void setFavorites(boolean add, String username, Object favored) throws AVException {
		List<?> names = favored instanceof List ? (List<?>) favored : Collections.singletonList(favored);
		for (Object name : names) {
			List<AVObject> found = AVQuery.<AVObject>getQuery("Favorite").whereEqualTo("username", username)
					.whereEqualTo("favoredUsername", name).find();
			if (add && found.isEmpty()) {
				AVObject f = new AVObject("Favorite");
				f.put("username", username);
				f.put("favoredUsername", name);
				f.save();
			}
			for (AVObject f : add ? Collections.<AVObject> emptyList() : found) {
				f.delete();
			}
		}
	}

	private static String getFavorites(String username) throws AVException {
		JSONArray results = new JSONArray();
		for (AVObject f : AVQuery.<AVObject>getQuery("Favorite").whereEqualTo("username", username).find()) {
			AVUser u = AVUser.getQuery().whereEqualTo("username", f.getString("favoredUsername")).getFirst();
			if (u == null) {
				continue;
			}
			JSONObject o = info(u);
			o.put("latitude", String.valueOf(u.getDouble("latitude")));
			o.put("longitude", String.valueOf(u.getDouble("longitude")));
			o.put("rate", String.valueOf(average("hostUsername", u.getUsername(), "guestRate")));
			o.put("username", u.getUsername());
			o.put("objectId", u.getObjectId());
			o.put("locDesc", u.getString("locDesc"));
			o.put("locationID", u.getString("installationId"));
			o.put("sex", u.getInt("sex"));
			results.add(o);
		}
		return results(results);
	}

	private static String getUserComments(Map<String, Object> p) throws AVException {
		boolean asHost = ((Number) p.get("type")).intValue() == 1;
		AVQuery<AVObject> q = AVQuery.<AVObject>getQuery("Visit")
				.whereEqualTo(asHost ? "hostUsername" : "guestUsername", p.get("username")).whereEqualTo("done", true)
				.addDescendingOrder("createdAt");
		q.setSkip(((Number) p.get("from")).intValue());
		q.setLimit(((Number) p.get("count")).intValue());
		JSONArray results = new JSONArray();
		for (AVObject v : q.find()) {
			JSONObject o = visit(v);
			o.put("startedAt", v.getDate("startedAt").getTime());
			o.put("guestInfo", info(user(v.getString("guestUsername"))));
			o.put("hostInfo", info(user(v.getString("hostUsername"))));
			results.add(o);
		}
		return results(results);
	}

	private static String sendVisitRequest(String guest, String host, String message) throws AVException {
		AVObject last = AVQuery.<AVObject>getQuery("Visit").whereEqualTo("guestUsername", guest)
				.whereEqualTo("hostUsername", host).addDescendingOrder("createdAt").getFirst();
		long wait = last == null ? 0 : last.getCreatedAt().getTime() + REQUEST_INTERVAL - System.currentTimeMillis();
		if (wait > 0) {
			return String.valueOf((wait + 999) / 1000);
		}
		AVObject visit = new AVObject("Visit");
		visit.put("guestUsername", guest);
		visit.put("hostUsername", host);
		visit.put("message", message);
		visit.put("reqStatus", -1L);
		visit.put("done", false);
		visit.save();
		for (String username : new String[] { guest, host }) {
			AVObject m = new AVObject("UserMessage");
			m.put("username", username);
			m.put("visitID", visit.getObjectId());
			m.save();
		}
		push(host, "msgreceiver", "New visit request from " + guest);
		return "OK:visitID:" + visit.getObjectId();
	}

	/** One inbox item: its visit seen by the message's owner. */
	private static JSONObject message(AVObject m) throws AVException {
		AVObject v = first("Visit", m.getString("visitID"));
		JSONObject o = visit(v);
		for (String side : new String[] { "guest", "host" }) {
			JSONObject info = info(user(v.getString(side + "Username")));
			o.put(side + "Nickname", info.get("nickname"));
			o.put(side + "AvatarUrl", info.get("avatarUrl"));
		}
		o.put("reqStatus", (long) v.getInt("reqStatus"));
		o.put("done", v.getBoolean("done"));
		o.put("requestMessage", v.getString("message"));
		o.put("messageID", m.getObjectId());
		o.put("messageDate", m.getCreatedAt().getTime());
		return o;
	}

	private static JSONObject visit(AVObject v) {
		JSONObject o = new JSONObject();
		for (String key : new String[] { "guestUsername", "hostUsername", "guestComment", "hostComment" }) {
			o.put(key, v.getString(key));
		}
		o.put("guestRate", String.valueOf(v.getDouble("guestRate")));
		o.put("hostRate", String.valueOf(v.getDouble("hostRate")));
		o.put("visitID", v.getObjectId());
		return o;
	}

	private static JSONObject info(AVUser u) {
		JSONObject o = new JSONObject();
		AVFile avatar = u.getAVFile("avatarFile");
		o.put("nickname", u.getString("nickname"));
		o.put("avatarUrl", avatar == null ? null : avatar.getThumbnailUrl(true, 100, 100));
		return o;
	}

	private static String results(JSONArray results) {
		JSONObject o = new JSONObject();
		o.put("results", results);
		return o.toJSONString();
	}

	/** The status's StatusLikes object, whose "likes" relation holds the users who like it. */
	private static AVObject likes(Map<String, Object> p) throws AVException {
		return first("StatusLikes", first("_Status", p.get("statusId")).get("likesId"));
	}

	private static AVObject first(String className, Object objectId) throws AVException {
		AVObject o = AVQuery.<AVObject>getQuery(className).whereEqualTo("objectId", objectId).getFirst();
		if (o == null) {
			throw new AVException(AVException.OBJECT_NOT_FOUND, className + " " + objectId + " not found");
		}
		return o;
	}

	private static AVUser user(String username) throws AVException {
		AVUser u = AVUser.getQuery().whereEqualTo("username", username).getFirst();
		if (u == null) {
			throw new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user " + username);
		}
		return u;
	}

	private static void save(String className, Map<String, Object> p, String... keys) throws AVException {
		AVObject o = new AVObject(className);
		for (String key : keys) {
			o.put(key, p.get(key));
		}
		o.save();
	}

	/** Sends tag and alert to the device the user last signed in on (his installationId), if any. */
	private static void push(String username, String tag, String alert) throws AVException {
		String installationId = user(username).getString("installationId");
		if (installationId != null && !installationId.isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("alert", alert);
			data.put("username", username);
			data.put("tag", tag);
			PushService.push(installationId, data.toJSONString());
		}
	}

	/** Four random digits and a PNG of them in the files folder. */
	private static Map<String, Object> getCaptcha() throws AVException {
		String num = String.format("%04d", RANDOM.nextInt(10000));
		Bitmap bitmap = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(36);
		for (int i = 0; i < num.length(); i++) {
			canvas.drawText(num.substring(i, i + 1), 12 + 26 * i, 32 + RANDOM.nextInt(12), paint);
		}
		File file = new File(AVOSCloud.applicationContext.getFilesDir(), "captcha.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AVException(AVException.OTHER_CAUSE, e.getMessage());
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("url", "file://" + file.getAbsolutePath());
		result.put("num", num);
		return result;
	}
}

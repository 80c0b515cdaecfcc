// Stand-in for the cloud SDK's AVFile: a file stored by the backend under the app's files folder, shown by file:// URL.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileNotFoundException;

public class AVFile {
	final String name;
	byte[] bytes;
	String path;
	String objectId;
	String url;

	public AVFile(String name, byte[] data) {
		this.name = name;
		this.bytes = data;
	}

	public static AVFile withAbsoluteLocalPath(String name, String absolutePath) throws FileNotFoundException {
		if (!new File(absolutePath).isFile())
			throw new FileNotFoundException(absolutePath);
		AVFile file = new AVFile(name, null);
		file.path = absolutePath;
		return file;
	}

	/** The file a fetched _File object describes. */
	public static AVFile withAVObject(AVObject object) {
		AVFile file = new AVFile(object.getString("name"), null);
		file.objectId = object.getObjectId();
		file.url = object.getString("url");
		return file;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getUrl() {
		return url;
	}

	/** The image loader scales the picture itself, so the thumbnail is the file. */
	public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
		return url;
	}

	public void save() throws AVException {
		Store.saveFile(this);
	}

	public void saveInBackground(SaveCallback callback) {
		AVOSCloud.inBackground(() -> {
			save();
			return null;
		}, callback == null ? null : (r, e) -> callback.done(e));
	}
}

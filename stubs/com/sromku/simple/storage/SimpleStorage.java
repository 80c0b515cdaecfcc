/*
 * Stand-in for the SimpleStorage library (com.sromku.simple.storage), which no registry serves: the members the
 * app calls, over java.io. Internal storage is rooted at the app's data folder, so the directory names the app
 * passes ("files", "cache") are its own folders; external storage is the device's shared storage root.
 */
package com.sromku.simple.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

public class SimpleStorage {
	private final File mRoot;

	private SimpleStorage(File root) {
		mRoot = root;
	}

	public static SimpleStorage getInternalStorage(Context context) {
		return new SimpleStorage(context.getFilesDir().getParentFile());
	}

	public static SimpleStorage getExternalStorage() {
		return new SimpleStorage(Environment.getExternalStorageDirectory());
	}

	public File getFile(String name) {
		return new File(mRoot, name);
	}

	public File getFile(String directoryName, String fileName) {
		return new File(new File(mRoot, directoryName), fileName);
	}

	public boolean isFileExist(String directoryName, String fileName) {
		return getFile(directoryName, fileName).isFile();
	}

	public boolean createFile(String directoryName, String fileName, String content) {
		File file = getFile(directoryName, fileName);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean createFile(String directoryName, String fileName, Bitmap bitmap) {
		File file = getFile(directoryName, fileName);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String readTextFile(String directoryName, String fileName) {
		try {
			return new String(Files.readAllBytes(getFile(directoryName, fileName).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

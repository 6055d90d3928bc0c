package com.bridenix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class IO {

	private IO() {
	}

	public static byte[] readFromFile(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Writes the data to the file, creating missing parent folders and replacing any old content. */
	public static void writeToFile(String path, byte[] data) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes a file that lies in the app's private storage (files, cache or the app's external
	 * files folder); a relative path is taken inside the external files folder, where uploads read it
	 * (FileUploadHttpRequest). Files elsewhere are left.
	 */
	public static boolean deleteFileFromPrivateZone(Context context, String path) {
		if (context == null || path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(context.getExternalFilesDir(null), path);
		}
		try {
			String target = file.getCanonicalPath();
			File[] zones = { context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null) };
			for (File zone : zones) {
				if (zone != null && target.startsWith(zone.getCanonicalPath() + File.separator)) {
					return file.delete();
				}
			}
		} catch (IOException e) {
			Log.e(IO.class.getName(), "deleteFileFromPrivateZone: " + path, e);
		}
		return false;
	}

	/** Deletes everything inside the folder, keeping the folder. */
	public static void DeleteFolderContent(File folder) {
		if (folder == null) {
			return;
		}
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			DeleteRecursive(child);
		}
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void DeleteRecursive(File fileOrFolder) {
		if (fileOrFolder == null) {
			return;
		}
		if (fileOrFolder.isDirectory()) {
			DeleteFolderContent(fileOrFolder);
		}
		fileOrFolder.delete();
	}
}

/*
 * Moves bytes between bundled raw resources, the app's private storage and external files for the
 * keyboard. It installs the prediction engine's dictionary files, rebuilds the user dictionary,
 * and exports or imports settings as a zip of the user dictionary, the "tio" database and the
 * preferences file. It also writes keystroke recordings and manages "my symbols" files. Each
 * static entry point that copies streams creates its own instance, and that instance's 100 KB
 * buffer is shared by every copy the call makes. The engine is closed before its files are
 * replaced, and several copy helpers swallow I/O errors rather than report them.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParserException;

class FileUtilities {
	public static final String LOG_TAG = "tio";
	/**
	 * 100 * 1024 = 102400 bytes, allocated once for each instance.
	 */
	private static final int BUF_SIZE = 100 * 1024;
	private static final String MY_SYMBOL_FILE_EXTENSION = ".mySym";

	/**
	 * Only the static methods here can create an instance, and each instance gets its own copy
	 * buffer.
	 */
	private FileUtilities() {
		mBuffer = new byte[BUF_SIZE];
	}

	static String getFilesPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	static String getDictionaryFolderPath(Context context) {
		return getFilesPath(context) + "/dic/tioDefault";
	}

	/*
	 * DO NOT CALL ON THE UI THREAD, may take a long time to execute
	 */
	static void copyPreLoadDictionary(Context context, TioEngine engine,
			boolean force) {
		final String dictionaryPath = getDictionaryFolderPath(context);
		File dictionaryFolder = new File(dictionaryPath);
		final boolean exists = dictionaryFolder.exists();
		// Unless forced, an existing folder means nothing is copied; when forced, the folder is
		// kept and each file is overwritten.
		if (!force && exists) {
			return;
		}
		// The engine is closed before any of its dictionary files are replaced.
		engine.close();
		if (!exists) {
			dictionaryFolder.mkdirs();
		}

		FileUtilities fileUtilities = new FileUtilities();

		// Each copy ignores its own errors, so a failing resource leaves that one file missing or
		// partial while the rest are still copied.
		fileUtilities.copyRawResourceToFile(context, R.raw.orkdict,
				dictionaryPath + "/orkdict.bin");
		fileUtilities.copyRawResourceToFile(context, R.raw.optdict,
				dictionaryPath + "/optdict.bin");
		fileUtilities.copyRawResourceToFile(context, R.raw.actbl,
				dictionaryPath + "/actbl.bin");
		fileUtilities.copyRawResourceToFile(context, R.raw.actbl2,
				dictionaryPath + "/actbl2.bin");
		fileUtilities.copyRawResourceToFile(context, R.raw.actbl3,
				dictionaryPath + "/actbl3.bin");
		fileUtilities.copyRawResourceToFile(context, R.raw.actbl4,
				dictionaryPath + "/actbl4.bin");
		fileUtilities.copyRawResourceToFile(context, R.raw.preferences,
				dictionaryPath + "/preferences.txt");
		fileUtilities.copyRawResourceToFile(context, R.raw.aot, dictionaryPath
				+ "/aot.xml");
		fileUtilities.copyRawResourceToFile(context, R.raw.info, dictionaryPath
				+ "/info.xml");
	}

	/*
	 * DO NOT CALL ON THE UI THREAD, may take a long time to execute
	 */
	static void recreateUserDictionary(Context context, TioEngine engine,
			boolean force) {
		final File dictionary = new File(getFilesPath(context) + "/userdict.bin");
		// Same rule as the dictionary folder: rebuild only when forced or when userdict.bin is
		// absent.
		if (!force && dictionary.exists()) {
			return;
		}
		engine.close();

		// recreate dictionary
		new FileUtilities().copyRawResourceToUserDictionary(context,
				R.raw.userdict);
	}

	/*
	 * DO NOT CALL ON THE UI THREAD, may take a long time to execute
	 */
	static void exportSettings(Context context, String filename)
			throws IOException {
		final FileUtilities fileUtilities = new FileUtilities();

		Log.v(LOG_TAG, "Exporting settings to " + filename);

		String dataPath = context.getFilesDir().getAbsolutePath();
		// Drops the last path part, e.g. "/data/data/pkg/files" becomes "/data/data/pkg", the
		// parent of the databases and shared_prefs folders.
		dataPath = dataPath.substring(0, dataPath.lastIndexOf('/'));
		Log.v(LOG_TAG, "Data path = [" + dataPath + "]");

		final ZipOutputStream stream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(new File(filename))));
		try {
			// save userdict
			ZipEntry entry = new ZipEntry("userdict.bin");
			stream.putNextEntry(entry);
			final FileInputStream userDictionaryInputStream = context
					.openFileInput("userdict.bin");
			fileUtilities.convert(userDictionaryInputStream, stream);
			stream.closeEntry();
			userDictionaryInputStream.close();

			// save database
			File file = new File(dataPath + "/databases/tio");
			// The database and preferences entries are optional and are added only when their
			// files exist.
			if (file.exists()) {
				entry = new ZipEntry("tiodatabase");
				stream.putNextEntry(entry);
				final FileInputStream databaseInputStream = new FileInputStream(
						file);
				fileUtilities.convert(databaseInputStream, stream);
				stream.closeEntry();
				databaseInputStream.close();
			}

			// save preferences
			file = new File(dataPath
					+ "/shared_prefs/com.evvivel.inputmethod.tio_preferences.xml");
			if (file.exists()) {
				entry = new ZipEntry("tio_preferences");
				stream.putNextEntry(entry);
				final FileInputStream preferenceInputStream = new FileInputStream(
						file);
				fileUtilities.convert(preferenceInputStream, stream);
				stream.closeEntry();
				preferenceInputStream.close();
			}
		} finally {
			stream.close();
		}
	}

	/*
	 * DO NOT CALL ON THE UI THREAD, may take a long time to execute
	 */
	static void importSettings(Context context, TioIMESettings settingsParent,
			String filename) throws IOException, XmlPullParserException {
		Log.v(LOG_TAG, "Importing settings from " + filename);
		String dataPath = context.getFilesDir().getAbsolutePath();
		dataPath = Utils.trimLastPathPart(dataPath);

		final FileUtilities fileUtilities = new FileUtilities();

		final ZipInputStream stream = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(new File(filename))));
		try {
			String fileEntryName;
			// Entries are matched by name in any order; getNextEntry skips whatever is left of the
			// current entry, so an unknown name is ignored.
			while ((fileEntryName = getNextFileName(stream)) != null) {
				if (fileEntryName.equals("userdict.bin")) {
					// restore userdict
					final OutputStream outputStream = openUserdictOutputStream(context);
					// convert stops at the end of the current zip entry, because read returns -1
					// there, not at the end of the archive.
					fileUtilities.convert(stream, outputStream);
					outputStream.close();
				} else if (fileEntryName.equals("tiodatabase")) {
					// restore sqlite database
					final File dbFolder = new File(dataPath + "/databases");
					// Makes sure the databases folder exists; any existing "tio" database file is
					// overwritten.
					dbFolder.mkdirs();
					final OutputStream outputStream = new FileOutputStream(
							new File(dataPath + "/databases/tio"));
					fileUtilities.convert(stream, outputStream);
					outputStream.close();
				} else if (fileEntryName.equals("tio_preferences")) {
					// restore from settings file
					settingsParent.parseSettingsFromXMLBuffer(stream);
				}
			}
		} finally {
			stream.close();
		}
	}

	/*
	 * DO NOT CALL ON THE UI THREAD, may take a long time to execute
	 */
	static void createKeystrokeRecordingFile(Context context, byte[] data)
			throws IOException {
		String filenameStr = getFilesPath(context);
		filenameStr += "/keystroke_recording_";
		// The current time in milliseconds keeps each recording's file name distinct.
		filenameStr += Long.toString(System.currentTimeMillis()) + ".xml";
		final FileOutputStream outputStream = new FileOutputStream(new File(
				filenameStr));
		outputStream.write(data);
		outputStream.close();
	}

	private static String getNextFileName(ZipInputStream stream)
			throws IOException {
		final ZipEntry entry = stream.getNextEntry();
		if (entry != null) {
			return entry.getName();
		}

		// Null marks the end of the archive and ends the import loop.
		return null;
	}

	private static OutputStream openUserdictOutputStream(Context context)
			throws FileNotFoundException {
		// MODE_PRIVATE replaces any existing user dictionary instead of appending to it.
		return context.openFileOutput("userdict.bin",
				Context.MODE_PRIVATE);
	}

	private void copyRawResourceToFile(Context context, int resId,
			String filename) {
		try {
			final InputStream stream = context.getResources()
					.openRawResource(resId);
			copyRAWFile(stream, new File(filename));
			stream.close();
		} catch (IOException e) {
			// Ignore
		}
	}

	private void copyRawResourceToUserDictionary(Context context, int resId) {
		try {
			final InputStream stream = context.getResources()
					.openRawResource(resId);
			final OutputStream outputStream = openUserdictOutputStream(context);
			convert(stream, outputStream);
			stream.close();
			outputStream.close();
		} catch (IOException e) {
			// Ignore
		}
	}

	private void copyRAWFile(InputStream inputStream, File outputFile) {
		try {
			// The old file is deleted first, and the stream also opens with append set to false.
			if (outputFile.exists())
				outputFile.delete();
			final FileOutputStream outputStream = new FileOutputStream(
					outputFile, false);
			convert(inputStream, outputStream);
			outputStream.close();
		} catch (Exception e) {
			// Ignore
		}
	}

	private final byte[] mBuffer;

	/**
	 * Copies in chunks of at most 102400 bytes, e.g. a 250000-byte input takes at least three
	 * writes, until read returns 0 or -1; neither stream is closed here.
	 */
	private void convert(InputStream stream, OutputStream outputStream)
			throws IOException {
		while (true) {
			final int count = stream.read(mBuffer);
			if (count <= 0) {
				break;
			}
			outputStream.write(mBuffer, 0, count);
		}
	}

	/**
	 * save to internal storage.
	 * 
	 * @return true if successfully saved, false otherwise
	 */
	static boolean saveMySymbolsFile(Context context, String itsFileName,
			String[] saveKeyLabels, String[] saveShiftedLabels) {
		boolean result = false;

		String itsFilenamePlusExt = itsFileName + MY_SYMBOL_FILE_EXTENSION;
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					context.openFileOutput(itsFilenamePlusExt, Context.MODE_PRIVATE));
			// Labels are written back to back in the default charset with no separator, key labels
			// first, then shifted labels; getSymbolsInFile later reads the data back one character
			// at a time.
			for (int i = 0; i < saveKeyLabels.length; i++) {
				bos.write(saveKeyLabels[i].getBytes());
			}
			for (int i = 0; i < saveShiftedLabels.length; i++) {
				bos.write(saveShiftedLabels[i].getBytes());
			}
			bos.close();
			result = true;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "exception writing file: ", ex);
			result = false;
		}

		return result;
	}

	/**
	 * Get the list of saved files
	 * 
	 * @param context
	 * @return list of saved file names, without extension
	 */
	static ArrayList<String> getSavedMySymbolsFileNames(Context context) {
		ArrayList<String> f = new ArrayList<String>();
		File rootFile = context.getFilesDir();

		// Only names ending in ".mySym" are kept, with the extension removed, e.g. "abc.mySym"
		// becomes "abc".
		for (File fileName : rootFile.listFiles()) {
			String nm = fileName.getName();
			if (nm.endsWith(MY_SYMBOL_FILE_EXTENSION)) {
				int lastChars = nm.length() - MY_SYMBOL_FILE_EXTENSION.length();
				String newName = nm.substring(0, lastChars);
				f.add(newName);
			}
		}
		return f;
	}

	/**
	 * Check to see if the name exists
	 * 
	 * @param fileName
	 * @return true if filename exist, false otherwise
	 */
	public static boolean doesSymbolFileNameExist(Context context,
			String fileName) {
		final String fName = fileName + MY_SYMBOL_FILE_EXTENSION;
		// getFileStreamPath resolves the name inside the app's private files folder.
		File f = context.getFileStreamPath(fName);
		return f.exists();
	}

	/**
	 * delete a file
	 * 
	 * @param fileName
	 * @return true if file deleted, false otherwise
	 */
	public static boolean deleteFile(Context context, String fileName) {
		final String fName = fileName + MY_SYMBOL_FILE_EXTENSION;
		return context.deleteFile(fName);
	}

	/**
	 * read the first symbols of this file, one character each
	 * 
	 * @param fileName
	 *            name of file
	 * @return string array of single-character symbols, or null on error
	 */
	public static String[] getSymbolsInFile(Context context, String fileName) {
		final String fName = fileName + MY_SYMBOL_FILE_EXTENSION;

		final byte[] buffer = new byte[1024];
		try {
			// Makes one read of at most 1024 bytes and returns its first 20 characters; with fewer
			// than 20, substring throws and the result is null, and an empty file also gives null
			// because read returns -1.
			final int bytesToCopy = 20;
			final BufferedInputStream bis = new BufferedInputStream(
					context.openFileInput(fName));
			final int byteCount = bis.read(buffer, 0, buffer.length);
			bis.close();
			final String bigString = new String(buffer, 0, byteCount);
			final String[] itsKeys = new String[bytesToCopy];
			for (int i = 0; i < bytesToCopy; i++) {
				itsKeys[i] = bigString.substring(i, i + 1);
			}
			return itsKeys;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "error reading file:", ex);
			return null;
		}
	}
}

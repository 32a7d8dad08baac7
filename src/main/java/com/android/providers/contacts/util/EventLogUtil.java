/*
 * Records contacts and call-log provider requests to the Android event log, logcat and per-caller
 * text files under the app's data folder, and encrypts those files with AES on ship builds.
 * Callers go through logRequest or tryLog. EventLogger builds one text line per request and writes
 * it to the event log. EventFileLogger holds lines in memory per key, and FileUtils later appends
 * them to files. init must run first: it sets the folders, loads stored settings and the saved
 * package set, and starts a background handler that logs database counts and tries a flush every
 * 60 seconds. tryToEnableDebugMode maps fixed key strings to setting changes and can copy the dump
 * folder to external storage. All state is static and shared across binder threads through
 * concurrent maps and per-buffer locks.
 */
package com.android.providers.contacts.util;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.secutil.Log;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.contacts.LogsProvider;
import com.android.providers.contacts.debug.ContactsDumpActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Every member is static, and nested helper classes split the work.
 */
public class EventLogUtil {

	  private static final String TAG = "ContactsProvider_EventLog";
	  /**
	   * The only key string accepted on ship builds; it maps to START_EVENT_LOG_TO_LOG_FOLDER.
	   */
	  private static final String EVENT_EXPORT_COMMAND = "exportEventLog";

	  /**
	   * Request kinds passed in by callers; getTypeString turns them into the line label and
	   * getTypeEvent into the event-log tag.
	   */
	  private static final int TYPE_LABEL_INSERT = 1;
	  private static final int TYPE_LABEL_UPDATE = 2;
	  private static final int TYPE_LABEL_DELETE = 3;
	  private static final int TYPE_LABEL_QUERY = 4;
	  private static final int TYPE_LABEL_OPEN_ASSET = 5;

	  /**
	   * Insert, update and delete are written under EVENT_CP_DATA_CHANGED; query and open-asset
	   * under EVENT_CP_QUERY_EXECUTED.
	   */
	  private static final int EVENT_CP_QUERY_EXECUTED = 52002;
	  private static final int EVENT_CP_DATA_CHANGED = 52003;

	  /**
	   * Seconds between runs of the periodic state-and-flush runner.
	   */
	  private static final int PERIOD_TRY_PRIORITY_SEC = 60;
	  /**
	   * One hour in milliseconds; the pid-to-process-name cache is cleared once this much time has
	   * passed since lastUpdatedTime.
	   */
	  private static final long PERIOD_TRY_FLUSH_PROC = 3600000L;
	  /**
	   * 1 MiB; tryFlush compares twice the buffered char count against it, so flushing starts
	   * above 524288 chars.
	   */
	  private static final long SIZE_FLUSH_COMPARE_BASE = 1048576L;

	  /**
	   * Time of the last pid cache clear. It starts at 0, so the first lookup that adds an entry
	   * finds an hour has passed and clears the cache.
	   */
	  private static long lastUpdatedTime;
	  /**
	   * Seeded with the current time and used only by determineForDuration for sampling.
	   */
	  private static final Random mRandom = new Random(System.currentTimeMillis());
	  /**
	   * Read once at class load. When true, files are encrypted, log lines omit selections and
	   * values, only the export key is accepted, and settings are never saved or loaded.
	   */
	  private static Boolean IS_SHIP_BUILD = "true".equalsIgnoreCase(
		          SystemProperties.get("ro.product_ship"));
	  /**
	   * Caches process names keyed by pid as a string; it lives only in memory.
	   */
	  private static ConcurrentHashMap<String, String> mPid_PackageName_Map_NotSaved = new ConcurrentHashMap<String, String>();
	  /**
	   * Packages that have had a log file written, persisted as JSON by
	   * saveRequestedPackagesHashMap; the periodic state summary is buffered once for each key.
	   */
	  private static ConcurrentHashMap<String, Integer> mPackageNames_Map_Saved = new ConcurrentHashMap<String, Integer>();
	  /**
	   * Set for the length of an export copy, so a second export request during that time skips
	   * the copy.
	   */
	  static boolean mIsCopy = false;

	/**
	 * Keeps a file as one IV block followed by AES/CBC/PKCS5 ciphertext, so that text can be
	 * appended without rewriting earlier blocks.
	 */
	private static class EncryptionUtilsAES {
		/**
		 * Hashes a fixed seed string plus a number derived from this class's simple name with
		 * SHA-256. The same key comes back on every call, so files written in earlier runs can be
		 * extended.
		 */
		private static SecretKeySpec getKey() throws NoSuchAlgorithmException,
				UnsupportedEncodingException {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest
					.update(new StringBuilder("PLACEHOLDER_KEY_SEED")
							.append(EventLogUtil.class.getSimpleName()
									.length() * 7 + 1).toString().getBytes());
			// AES-128 takes 16 bytes, so only the first half of the 32-byte digest is kept.
			byte[] keyBytes = new byte[16];
			System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			return key;
		}

		/**
		 * The last ciphertext block holds PKCS5 padding. To append, it decrypts that block with
		 * its predecessor as IV, rewinds over it, and re-encrypts the recovered tail ahead of the
		 * new text. Example: for a 48-byte file (IV and two blocks), it reads bytes 16 to 31 as
		 * the IV and 32 to 47 as the last block, then resumes writing at 32.
		 */
		private static void appendAES(File file, String content)
				throws IOException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidKeyException,
				InvalidAlgorithmParameterException, IllegalBlockSizeException,
				BadPaddingException {

			Cipher cipher;
			CipherOutputStream cos = null;
			boolean initState = false;
			SecureRandom sr = null;
			RandomAccessFile rfile = null;
			SecretKeySpec key = getKey();
			// Matches the AES block size; every length check below is in these units.
			int blockSize = 16;
			byte[] lastBlock = null;
			try {
				rfile = new RandomAccessFile(file, "rw");
				byte[] iv = new byte[blockSize];
				// A file this method wrote is always the IV plus whole cipher blocks.
				if (rfile.length() % blockSize != 0) {
					throw new IllegalArgumentException(
							"Invalid file length (not a multiple of block size)");
				}
				// A PKCS5 stream always yields at least one block, so an IV alone cannot be
				// extended.
				if (rfile.length() == blockSize) {
					// only an iv block and no data!
					throw new IllegalArgumentException(
							"Invalid file length (need 2 blocks for iv and data)");
				} else if (rfile.length() == 0) {
					if (!initState) {
						sr = new SecureRandom();
					}
					// The random IV is stored as the first block so later appends can chain from
					// it.
					sr.nextBytes(iv);

					rfile.write(iv);
				} else {
					// On the first append after creation (a 32-byte file), the block read here is
					// the stored IV itself.
					rfile.seek(rfile.length() - blockSize * 2);
					rfile.read(iv);

					byte[] lastBlockEnc = new byte[blockSize];
					rfile.read(lastBlockEnc);

					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

					// In CBC, one block decrypts with only its predecessor as IV. doFinal also
					// strips the padding, so lastBlock holds 0 to 15 plaintext bytes.
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
							iv));
					lastBlock = cipher.doFinal(lastBlockEnc);

					// Rewind so the padded final block is overwritten rather than kept.
					rfile.seek(rfile.length() - blockSize);
				}

				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// Encryption restarts from the same predecessor block, so the rewritten blocks
				// continue the existing chain.
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				if (lastBlock != null) {
					// update returns only whole blocks; a shorter tail stays inside the cipher and
					// is emitted together with the new content.
					byte[] out = cipher.update(lastBlock);
					if (out != null) {
						rfile.write(out);
					}
				}
				// The stream shares the RandomAccessFile's descriptor, so it writes from the
				// position set above.
				cos = new CipherOutputStream(new FileOutputStream(rfile.getFD()), cipher);
				cos.write(content.toString().getBytes());
			} finally {
				// Closing the cipher stream runs doFinal and writes the new padded final block;
				// exceptions while closing are ignored.
				try {
					if (cos != null) {
						cos.close();
					}
					if (rfile != null) {
						rfile.close();
					}
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * Debug switches held in statics and stored in the "eventlog_settings" preferences on non-ship
	 * builds.
	 */
	private static class Settings {
		public static class Constants {
		}

		/**
		 * When true, getRetVal calls made from tryLog dump the returned cursor's rows to logcat.
		 */
		private static boolean mIsPrintCursor = false;

		/**
		 * Row limit read by printCursor; -1 means no limit.
		 */
		private static int mPrintCursorCount = -1;

		/**
		 * When true, successful queries are logged every time instead of being sampled by
		 * duration.
		 */
		private static boolean mIsPrintLog = false;

		/**
		 * When true and cursor printing is off, getRetVal steps the returned cursor forward and
		 * back before counting.
		 */
		private static boolean mIsRealDuration = false;

		/**
		 * When true, tryLog returns right after stamping the activity time.
		 */
		private static boolean mIsDisabled = false;

		/**
		 * Gates both buffering and file writes; init turns it off for non-owner users.
		 */
		private static boolean mIsLoggingToSdcard = true;

		private static boolean mAggregationModeDisableAll = false;

		/**
		 * Persists the current switches first, then logs them all at error level.
		 */
		private static void print() {
			saveSetting();
			Log.e(TAG, "   mIsPrintCursor = " + mIsPrintCursor
					+ " , mPrintCursorCount = " + mPrintCursorCount
					+ " , mIsPrintLog = " + mIsPrintLog + " , mIsRealDuration = "
					+ mIsRealDuration + " , mIsDisabled = " + mIsDisabled
					+ " , mIsLoggingToSdcard = " + mIsLoggingToSdcard
					+ " , mAggregationModeDisableAll = " + mAggregationModeDisableAll);
		}

		/**
		 * Needs ContactsProvider2.mProvider already set; commit writes to disk before returning.
		 */
		private static void saveSetting() {
			if (IS_SHIP_BUILD)
				return;

			SharedPreferences pSharedPref = ContactsProvider2.mProvider.getContext()
					.getSharedPreferences("eventlog_settings",
							Context.MODE_PRIVATE);
			if (pSharedPref != null) {
				SharedPreferences.Editor editor = pSharedPref.edit();
				editor.putBoolean("Settings.mIsDisabled", mIsDisabled);
				editor
						.putBoolean("Settings.mIsLoggingToSdcard",
								mIsLoggingToSdcard);
				editor.putBoolean("Settings.mIsPrintCursor", mIsPrintCursor);
				editor.putBoolean("Settings.mIsPrintLog", mIsPrintLog);
				editor.putBoolean("Settings.mIsRealDuration", mIsRealDuration);
				editor.putInt("Settings.mPrintCursorCount", mPrintCursorCount);
				editor.putBoolean("Settings.mAggregationModeDisableAll", mAggregationModeDisableAll);
				editor.commit();
			}
		}

		/**
		 * Only keys that are present replace the in-code defaults, so a fresh install keeps the
		 * field initializers.
		 */
		private static void loadSetting() {
			if (IS_SHIP_BUILD)
				return;

			SharedPreferences pSharedPref = ContactsProvider2.mProvider.getContext()
					.getSharedPreferences("eventlog_settings",
							Context.MODE_PRIVATE);
			if (pSharedPref != null) {
				try {
					if (pSharedPref.contains("Settings.mIsDisabled"))
						mIsDisabled = pSharedPref.getBoolean(
								"Settings.mIsDisabled", false);

					if (pSharedPref.contains("Settings.mIsLoggingToSdcard"))
						mIsLoggingToSdcard = pSharedPref.getBoolean(
								"Settings.mIsLoggingToSdcard", false);

					if (pSharedPref.contains("Settings.mIsPrintCursor"))
						mIsPrintCursor = pSharedPref.getBoolean(
								"Settings.mIsPrintCursor", false);

					if (pSharedPref.contains("Settings.mIsPrintLog"))
						mIsPrintLog = pSharedPref.getBoolean(
								"Settings.mIsPrintLog", false);

					if (pSharedPref.contains("Settings.mIsRealDuration"))
						mIsRealDuration = pSharedPref.getBoolean(
								"Settings.mIsRealDuration", false);

					if (pSharedPref.contains("Settings.mPrintCursorCount"))
						mPrintCursorCount = pSharedPref.getInt(
								"Settings.mPrintCursorCount", -1);

					if (pSharedPref.contains("Settings.mAggregationModeDisableAll"))
						mAggregationModeDisableAll = pSharedPref.getBoolean(
								"Settings.mAggregationModeDisableAll", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static class Initializer {
		/**
		 * Set after the first call whether or not setup ran, so later calls do nothing.
		 */
		public static boolean mIsInitialized = false;

		static Handler mHandler = null;

		static Runnable mRunner = null;

		static HandlerThread mBackgroundThread = null;

		/**
		 * Current user id; it goes into log lines and file names, and any value other than the
		 * owner turns file logging off.
		 */
		static int mCurrentUserId = UserHandle.USER_OWNER;

		/**
		 * Sets the folders, loads stored state, then starts the periodic runner. Stored settings
		 * load after the non-owner check, so a saved file-logging value replaces the false set
		 * here.
		 */
		private static void init(final ContactsDatabaseHelper contactsHelper) {
			if (!mIsInitialized) {
				mCurrentUserId = UserUtils
						.getCurrentUserHandle(ContactsProvider2.mProvider.getContext());

				if (mCurrentUserId != UserHandle.USER_OWNER) {
					Settings.mIsLoggingToSdcard = false;
				}

				// The dump folder is inside the app's data directory. The copy target ends with
				// "/" because copyFile joins it to file names by plain concatenation.
				FileUtils.mFileSaveFolder = (ContactsProvider2.mProvider.getContext()
						.getApplicationContext()).getApplicationInfo().dataDir
						+ "/dump";
				FileUtils.mFileCopyToFolder = Environment
						.getExternalStorageDirectory()
						+ "/log/acore/";

				Settings.loadSetting();
				EventLogger.loadRequestedPackagesHashMap();

				// Background priority keeps the periodic database counts off foreground
				// scheduling.
				mBackgroundThread = new HandlerThread("PeriodicLogger",
						Process.THREAD_PRIORITY_BACKGROUND);
				mBackgroundThread.start();

				mHandler = new Handler(mBackgroundThread.getLooper());
				// Each run writes the state summary and tries a flush. Any exception clears every
				// log file and the saved package set, and the runner still reschedules itself.
				mRunner = new Runnable() {
					@Override
					public void run() {
						try {
							EventLogger.printStateEventLog(contactsHelper);
							EventFileLogger.tryFlush();
						} catch (Exception ex) {
							FileUtils.clearLogFile();
							ex.printStackTrace();
						}
						// Removing pending callbacks first keeps only one scheduled run in the
						// queue.
						mHandler.removeCallbacks(mRunner);
						mHandler.postDelayed(mRunner,
								PERIOD_TRY_PRIORITY_SEC * 1000);
					}
				};
				mHandler.removeCallbacks(mRunner);
				// The first run comes 60 seconds after init, not immediately.
				mHandler.postDelayed(mRunner,
						PERIOD_TRY_PRIORITY_SEC * 1000);
			}
			mIsInitialized = true;
		}
	}

	private static class FileUtils {
		private final static SimpleDateFormat mSdf = new SimpleDateFormat(
				"yyyy-MM-dd, HH:mm:ss.SSS");

		private static String mFileSaveFolder;

		private static String mFileCopyToFolder;

		/**
		 * Clears the "eventlog" preferences, which hold the saved package set, and deletes each
		 * entry directly in the dump folder. The in-memory package map is kept, so the next
		 * appendLogFile writes it back.
		 */
		private static void clearLogFile() {
			try {
				SharedPreferences pSharedPref = ContactsProvider2.mProvider.getContext()
						.getSharedPreferences("eventlog", Context.MODE_PRIVATE);
				pSharedPref.edit().clear().commit();

				File dir = new File(mFileSaveFolder);
				if (dir.isDirectory()) {
					String[] children = dir.list();
					for (int i = 0; i < children.length; i++) {
						new File(dir, children[i]).delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies each file in inputPath to outputPath plus the file's name, so outputPath must end
		 * with a separator. A failure on one file is logged and the loop moves on; an exception
		 * while closing propagates.
		 */
		private static void copyFile(String inputPath, String outputPath)
				throws IOException {
			File sourcePath = new File(inputPath);
			if (sourcePath.isDirectory() && sourcePath.listFiles().length != 0) {
				File[] listFiles = sourcePath.listFiles();
				Log.e(TAG, "Start copy file from " + inputPath + " to " + outputPath);
				for (int i = 0; i < listFiles.length; i++) {
					InputStream in = null;
					OutputStream out = null;
					try {
						File dir = new File(outputPath);
						if (!dir.exists()) {
							dir.mkdirs();
						}

						in = new FileInputStream(listFiles[i].getAbsolutePath());
						out = new FileOutputStream(outputPath + listFiles[i].getName());
						Log.e(TAG, "copy file from " + listFiles[i].getAbsolutePath() + " to "
								+ outputPath + listFiles[i].getName());
						// Copies in 1 KiB chunks until read returns -1.
						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}

					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
						Log.e(TAG, fnfe.getMessage());
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(TAG, ex.getMessage());
					} finally {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.flush();
							out.close();
						}
					}
				}
			} else {
				Log.e(TAG, inputPath + " has no logfiles or not directory");
			}
		}

		/**
		 * Encrypted output goes to filePath with "_encrypt" appended. If the target already
		 * exceeds 52428800 bytes (50 MiB), the whole dump folder is cleared and this content is
		 * dropped. The size check comes before the write, so a file can end slightly above the
		 * limit.
		 */
		private static void writeFile(String filePath, String logContent,
				boolean isEncription) throws Exception {
			BufferedWriter bufferedWriter = null;
			try {
				File logFile;
				if (isEncription) {
					String s = filePath + "_encrypt";
					logFile = new File(s);
					if (logFile.exists() && logFile.length() > 52428800) {
						clearLogFile();
					} else {
						EncryptionUtilsAES.appendAES(logFile, logContent);
					}
				} else {
					logFile = new File(filePath);
					if (logFile.exists()&& logFile.length() > 52428800) {
							clearLogFile();
					} else {
						try {
							// Opens in append mode with the platform default charset.
							bufferedWriter = new BufferedWriter(new FileWriter(filePath, true));
							bufferedWriter.write(logContent.toString());
						} finally {
							if (bufferedWriter != null) {
								try {
									bufferedWriter.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Skips empty names and three contacts app packages. It records the package as saved and
		 * persists the set on every call, then appends to "<userId>_dumpacore_<package>.txt".
		 * Example: user 0 and process "com.example:remote" give
		 * "0_dumpacore_com.example_remote.txt". Any exception clears all log files.
		 */
		private static void appendLogFile(final String packageName,
				final String strLogData, final boolean needPrintTime) {
			try {
				if (Settings.mIsLoggingToSdcard == true
						&& !TextUtils.isEmpty(packageName)
						&& ("com.android.contacts".equals(packageName) == false)
						&& ("com.android.jcontacts".equals(packageName) == false)
						&& ("com.samsung.contacts".equals(packageName) == false)) {
					EventLogUtil.mPackageNames_Map_Saved.put(
							packageName, 0);
					EventLogger.saveRequestedPackagesHashMap();

					String pureString = strLogData;
					// flushStringBuffers passes false because each buffered line already carries
					// its timestamp.
					if (needPrintTime) {
						Date dt = new Date();
						pureString = new StringBuilder(
								mSdf.format(dt).toString()).append(" P ")
								.append(Process.myPid()).append("  T ")
								.append(Thread.currentThread().getId())
								.append(" ").append(strLogData).append("\r\n")
								.toString();
					}

					final File dir = new File(mFileSaveFolder);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// Any character other than a letter, digit, dot or hyphen becomes an
					// underscore, so a process name cannot add path segments.
					final String fileNamePackage = packageName.replaceAll(
							"[^a-zA-Z0-9.-]", "_");
					String filePaht = mFileSaveFolder
							+ "/" + Initializer.mCurrentUserId + "_dumpacore" + "_" + fileNamePackage
							+ ".txt";

					// Ship builds always take the encrypted path.
					writeFile(filePaht, pureString, IS_SHIP_BUILD);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				clearLogFile();
			}
		}

	}

	private static class EventFileLogger {
		/**
		 * Maps a key to pending text; the key "all" gets every request line, and each caller's
		 * process name gets its own lines.
		 */
		private static ConcurrentHashMap<String, StringBuffer> mFileLoggingStringBufferMap = new ConcurrentHashMap<String, StringBuffer>();

		/**
		 * Characters buffered since the last flush; it is only used as a flush trigger.
		 */
		private static long mCurrentSize = 0;

		/**
		 * Stamped by tryLog on every request and by each flush. Since tryLog stamps it just before
		 * calling tryFlush, the 120-second idle condition is mostly met in the periodic runner.
		 */
		private static long mLastUpdatedTimestamp = 0;

		private final static SimpleDateFormat mSdf = new SimpleDateFormat(
				"yyyy-MM-dd, HH:mm:ss.SSS");

		/**
		 * Formats "<time> P <pid>  T <thread id> <content>" with CRLF and appends it to the buffer
		 * for packageName.
		 */
		private static void appendLogToBuffer(String packageName, String content) {
			try {
				if (Settings.mIsLoggingToSdcard == true) {
					Date dt = new Date();
					String time;
					// SimpleDateFormat is not thread-safe, so the shared instance is locked while
					// formatting.
					synchronized (mSdf) {
						time = mSdf.format(dt);
					}
					String pureString = new StringBuilder(
							time).append(" P ")
							.append(Process.myPid()).append("  T ")
							.append(Thread.currentThread().getId()).append(" ")
							.append(content).append("\r\n").toString();
					StringBuffer targetSb = null;
					// putIfAbsent settles a race between two threads creating the same buffer; the
					// thread that loses uses the buffer that won.
					if (mFileLoggingStringBufferMap.containsKey(packageName)) {
						targetSb = mFileLoggingStringBufferMap.get(packageName);
					} else {
						// Starts with room for 128K chars to limit regrowth between flushes.
						targetSb = new StringBuffer(1024 * 128);
						StringBuffer existingSb = mFileLoggingStringBufferMap.putIfAbsent(packageName, targetSb);
						if (existingSb != null) {
							targetSb = existingSb;
						}
					}
					synchronized (targetSb) {
						targetSb.append(pureString.toString());
					}

					mCurrentSize += pureString.length();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Example: 600000 buffered chars doubled is above 1048576, so a flush runs; 400000 chars
		 * with recent activity does not.
		 */
		private static void tryFlush() {
			if (Settings.mIsLoggingToSdcard == true) {
				long lastRequestedTimePassedSeconds = (System
						.currentTimeMillis() - mLastUpdatedTimestamp) / 1000;
				if (((mCurrentSize * 2) > SIZE_FLUSH_COMPARE_BASE)
						|| lastRequestedTimePassedSeconds > 120) {
					flushStringBuffers();
				}
			}
		}

		/**
		 * Synchronized on the class so the runner, request threads and the export copy never flush
		 * at once. Each buffer is copied, emptied and written while its own lock is held, so
		 * appenders to that key wait during the write. Empty buffers are skipped, and keys stay in
		 * the map.
		 */
		private static synchronized void flushStringBuffers() {
			if (Settings.mIsLoggingToSdcard == true) {
				int fileCount = 0;
				long fileSize = 0;
				StringBuffer targetBuffer;
				String content;
				long prevTime = System.currentTimeMillis();
				for (String packageName : mFileLoggingStringBufferMap.keySet()) {
					targetBuffer = mFileLoggingStringBufferMap.get(packageName);
					synchronized (targetBuffer) {
						content = targetBuffer.toString();
						targetBuffer.setLength(0);
						// Gives back the large initial capacity after a flush.
						targetBuffer.trimToSize();
						if (content.length() == 0) {
							continue;
						}
						FileUtils.appendLogFile(packageName, content, false);
						fileCount++;
						fileSize += content.length();
					}
				}
				if (fileSize != 0) {
					Log.e(TAG, "Flush buffer to file" + " cnt : "
							+ fileCount + " size : "
							+ (fileSize / 2 / 1024) + "Kb" + " duration : "
							+ (System.currentTimeMillis() - prevTime) + "ms"
							+ " lastUpdatedAfter : "
							+ (System.currentTimeMillis() - mLastUpdatedTimestamp)
							+ "ms");
				}
				// Both counters reset even when nothing was written.
				mLastUpdatedTimestamp = System.currentTimeMillis();
				mCurrentSize = 0;
			}
		}
	}

	private static class EventLogger {
		/**
		 * Column names whose values are copied into ship-build log lines; every other key is
		 * replaced by null. Only the key names of the copy are printed.
		 */
		private static ConcurrentHashMap<String, String> mHashMapAllowValues = null;

		static {
			mHashMapAllowValues = new ConcurrentHashMap<String, String>();
			// In ContactsContract.Data
			mHashMapAllowValues.put(ContactsContract.Data._ID, "null");
			mHashMapAllowValues.put(ContactsContract.Data.MIMETYPE, "null");
			mHashMapAllowValues.put(ContactsContract.Data.RAW_CONTACT_ID,
					"null");
			mHashMapAllowValues.put(
					ContactsContract.Data.RAW_CONTACT_IS_READ_ONLY, "null");
			mHashMapAllowValues.put(
					ContactsContract.Data.IS_SUPER_PRIMARY, "null");
			mHashMapAllowValues.put(ContactsContract.Data.IS_PRIMARY, "null");
			mHashMapAllowValues.put(ContactsContract.Data.CONTACT_ID, "null");

			// In ContactsContract.RawContacts
			mHashMapAllowValues.put(
					ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET,
					"null");
			mHashMapAllowValues.put(
					ContactsContract.RawContacts.AGGREGATION_MODE, "null");
			mHashMapAllowValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE,
					"null");
			mHashMapAllowValues.put(ContactsContract.RawContacts.DELETED,
					"null");
			mHashMapAllowValues.put(ContactsContract.RawContacts.VERSION,
					"null");

			// In ContactsContract.Contacts
			mHashMapAllowValues.put(ContactsContract.Contacts.STARRED, "null");
		}

		/**
		 * Runs on the periodic thread. It counts data and contacts rows, live and deleted raw
		 * contacts per account type, calls per log type, and how contacts spread across accounts.
		 * It writes the summary under the query event tag and to logcat, and buffers it under each
		 * saved package, not "all".
		 */
		private static void printStateEventLog(
				ContactsDatabaseHelper contactsHelper) {
			long dataCnt = contactsHelper
					.getReadableDatabase()
					.compileStatement(
							"select count(_id) from data;").simpleQueryForLong();
			long contactsCnt = contactsHelper
					.getReadableDatabase()
					.compileStatement(
							"select count(_id) from contacts;").simpleQueryForLong();

			HashMap<String, String> mapAccountCount = null;
			HashMap<String, String> mapDeletedAccountCount = null;
			ArrayList<String> mapCallsCount = null;
			HashMap<String, String> mapAggregatedCount = null;

			Cursor rawContactsPerAccount = contactsHelper
					.getReadableDatabase()
					.rawQuery(
							"select account_type||' ('||account_id||')' ,count(_id)"
									+ " from view_raw_contacts"
									+ " where deleted is 0 group by account_type;", null);
			Cursor rawContactsDeletedPerAccount = contactsHelper
					.getReadableDatabase()
					.rawQuery(
							"select account_type||' ('||account_id||')' ,count(_id)"
									+ " from view_raw_contacts"
									+ " where deleted is not 0 group by account_type;", null);
			Cursor callsPerAccount = contactsHelper
					.getReadableDatabase()
					.rawQuery(
							"select 'logtype:'||logtype||' cnt:'||count(*)"
									+ " from calls group by logtype;", null);
			// The inner query groups raw contacts by contact into a list such as "[1 ,2]"; the
			// outer query counts contacts per distinct list.
			Cursor aggregatedPerAccount = contactsHelper
					.getReadableDatabase()
					.rawQuery(
							"select cnt_accounts,count(*) "
									+ "from (select count(*) as cnt, '['||group_concat("
									+ "account_id"
									+ ",' ,')||']' as cnt_accounts from "
									+ "view_raw_contacts"
									+ " where "
									+ "contact_id"
									+ " is not null"
									+ " group by "
									+ "contact_id"
									+ ") group by cnt_accounts;", null);

			mapAccountCount = new HashMap<String, String>();
			mapDeletedAccountCount = new HashMap<String, String>();
			mapCallsCount = new ArrayList<String>();
			mapAggregatedCount = new HashMap<String, String>();
			while (rawContactsPerAccount.moveToNext()) {
				mapAccountCount.put(rawContactsPerAccount.getString(0),
						rawContactsPerAccount.getString(1));
			}
			while (rawContactsDeletedPerAccount.moveToNext()) {
				mapDeletedAccountCount.put(
						rawContactsDeletedPerAccount.getString(0),
						rawContactsDeletedPerAccount.getString(1));
			}
			while (callsPerAccount.moveToNext()) {
				mapCallsCount.add(callsPerAccount.getString(0));
			}
			while (aggregatedPerAccount.moveToNext()) {
				mapAggregatedCount.put(aggregatedPerAccount.getString(0),
						aggregatedPerAccount.getString(1));
			}

			String content = new StringBuilder().append("contents_sample_state")
					.append(": ").append("[").append(" ").append("contacts(")
					.append(contactsCnt).append(")").append(" ")
					.append("data(").append(dataCnt).append(")").append(" ")
					.append("accounts(").append(mapAccountCount.toString())
					.append(")").append(" ").append("accounts deleted(")
					.append(mapDeletedAccountCount.toString()).append(")")
					.append(" ").append("calls(")
					.append(mapCallsCount.toString()).append(")").append(" ")
					.append(" ]").toString();
			content = new StringBuilder().append(content).append("\r\n")
					.append("contents_sample_state").append(": ").append("[")
					.append(" ").append("agr(")
					.append(mapAggregatedCount.toString()).append(")")
					.append(" ").append(" ]").toString();

			EventLog.writeEvent(getTypeEvent(TYPE_LABEL_QUERY),
					content);
			Log.d(TAG, content);

			if (((ConcurrentHashMap<String, Integer>) EventLogUtil.mPackageNames_Map_Saved)
					.size() > 0) {
				for (String packageName : EventLogUtil.mPackageNames_Map_Saved.keySet()) {
					EventFileLogger.appendLogToBuffer(packageName, content);
				}
			}

			rawContactsPerAccount.close();
			rawContactsDeletedPerAccount.close();
			callsPerAccount.close();
			aggregatedPerAccount.close();
		}

		/**
		 * Samples by duration. percent = 100*d/500 + 1, and nextInt(100) gives 0 to 99. So 0 ms
		 * logs about 1% of calls, 100 ms about 21%, and 495 ms or more reaches 100 and always
		 * logs.
		 */
		private static boolean determineForDuration(long durationMillis) {
			int SLOW_THRESHOLD_MILLIS = 500;
			int percent = (int) (100 * durationMillis / SLOW_THRESHOLD_MILLIS) + 1;
			return (percent >= 100 || Math.abs(mRandom.nextInt(100)) < percent);
		}

		private static String getTypeString(int type) {
			String retVal = "";
			switch (type) {
			case TYPE_LABEL_INSERT:
				retVal = "insert";
				break;
			case TYPE_LABEL_UPDATE:
				retVal = "update";
				break;
			case TYPE_LABEL_DELETE:
				retVal = "delete";
				break;
			case TYPE_LABEL_QUERY:
				retVal = "query";
				break;
			case TYPE_LABEL_OPEN_ASSET:
				retVal = "openasset";
				break;
			default:
				retVal = "Type error";
				break;
			}
			return retVal;
		}

		/**
		 * Unknown types fall through to 77777.
		 */
		private static int getTypeEvent(int type) {
			int retVal = 77777;
			switch (type) {
			case TYPE_LABEL_INSERT:
			case TYPE_LABEL_UPDATE:
			case TYPE_LABEL_DELETE:
				retVal = EVENT_CP_DATA_CHANGED;
				break;
			case TYPE_LABEL_QUERY:
			case TYPE_LABEL_OPEN_ASSET:
				retVal = EVENT_CP_QUERY_EXECUTED;
				break;
			}
			return retVal;
		}

		/**
		 * Non-query requests are always chosen. Queries are chosen when they threw, when
		 * mIsPrintLog is on, or when the URI authority is "logs" or the call log; other requests
		 * are sampled by duration. Non-ship builds write every request to the event log, and only
		 * chosen ones reach logcat and the buffers; ship builds only buffer chosen ones.
		 */
		private static void tryLog(final int type, final long durationMillis,
				final Uri uri, final String[] projection,
				final String selection, final String[] selectionArgs,
				final String sortOrder, final ContentValues cv,
				final Object ret, final boolean isThrown) {
			EventFileLogger.mLastUpdatedTimestamp = System.currentTimeMillis();
			if (Settings.mIsDisabled == true) {
				return;
			}

			boolean isPrint = true;
			if (type == TYPE_LABEL_QUERY
					&& (isThrown == false && Settings.mIsPrintLog == false)) {
				isPrint = false;
			}

			if (isPrint == false
					&& (uri != null && ("logs".equals(uri
							.getAuthority()) || CallLog.AUTHORITY.equals(uri
							.getAuthority())))) {
				isPrint = true;
			}

			String content = EventLogger.makeContentEventLog(type,
					durationMillis, uri, projection, selection, selectionArgs,
					sortOrder, cv, ret, isThrown);
			// Null when the pid is not among running processes; the concurrent map then throws
			// inside appendLogToBuffer, which catches it, so the line lands only under "all".
			String packageName = getProcessNameFromPid(Binder.getCallingPid());
			if (!IS_SHIP_BUILD) {
				EventLog.writeEvent(getTypeEvent(type), content);

			    if (isPrint || determineForDuration(durationMillis)) {
					Log.v(TAG, content);
					EventFileLogger.appendLogToBuffer("all", content);
					EventFileLogger.appendLogToBuffer(packageName, content);

					// The result is discarded; the call is made for its cursor printing and
					// stepping.
					getRetVal(ret, false);
			        	EventFileLogger.tryFlush();
			    }
			} else {
			    if (isPrint || determineForDuration(durationMillis)) {
					EventFileLogger.appendLogToBuffer("all", content);
					EventFileLogger.appendLogToBuffer(packageName, content);
				EventFileLogger.tryFlush();
			    }
			}
		}

		/**
		 * Ship builds reduce the URI to its authority plus the matcher code, drop the selection,
		 * arguments and sort order, list only content-value keys, and cut a returned Uri to its
		 * last segment. For example, a returned .../raw_contacts/5 logs as "5". Other builds print
		 * every argument in full. The ship branch needs a non-null uri.
		 */
		private static String makeContentEventLog(int type, long durationMillis,
				Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder, ContentValues cv,
				Object ret, boolean isThrown) {

			StringBuffer sb = new StringBuffer(1500);
			if (IS_SHIP_BUILD) {
				UriMatcher matcher = null;
				boolean isLogsMatcher = "logs".equals(uri
						.getAuthority());
				if (isLogsMatcher) {
					matcher = LogsProvider.sURIMatcher;
				} else if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
					matcher = CallLogProvider.sURIMatcher;
				} else {
					matcher = ContactsProvider2.sUriMatcher;
				}
				sb.append("contents_sample_" + getTypeString(type) + ": [ uri = "
						+ uri.getAuthority() + "/" + matcher.match(uri) + "(usr:"
						+ Initializer.mCurrentUserId + ")");
				sb.append(", pkg = "
						+ getProcessNameFromPid(Binder.getCallingPid()) + "("
						+ Binder.getCallingPid() + ")");

				sb.append(", prj = "
						+ (projection != null ? Arrays.toString(projection)
								: "null"));

				// Builds a filtered copy in which keys outside the allow map hold null.
				ContentValues cvCopied = null;
				if (cv != null) {
					cvCopied = new ContentValues();
					for (String key : cv.keySet()) {
						if (mHashMapAllowValues.containsKey(key) == false) {
							cvCopied.putNull(key);
						} else {
							cvCopied.put(key, cv.getAsString(key));
						}
					}
				}

				sb.append(", cv = "
						+ (cvCopied != null ? cvCopied.keySet().toString()
								: "null"));

				sb.append(", dur = " + durationMillis);
				sb.append(", ret = "
						+ getRetVal(
								(ret instanceof Uri ? ((Uri) ret)
										.getLastPathSegment() : ret), true));

				sb.append(", trw = " + isThrown + " ]");
			} else {
				sb.append("contents_sample_" + getTypeString(type) + ": [ uri = "
						+ uri + "(usr:"
						+ Initializer.mCurrentUserId + ")");
				sb.append(", pkg = "
						+ getProcessNameFromPid(Binder.getCallingPid()) + "("
						+ Binder.getCallingPid() + ")");

				sb.append(", prj = "
						+ (projection != null ? Arrays.toString(projection)
								: "null"));
				sb.append(", sel = " + (selection == null ? "null" : selection));
				sb.append(", selArg = "
						+ (selectionArgs != null ? Arrays
								.toString(selectionArgs) : "null"));
				sb.append(", so = " + sortOrder);
				sb.append(", cv = " + (cv != null ? cv.toString() : "null"));

				sb.append(", dur = " + durationMillis);
				sb.append(", ret = " + getRetVal(ret, true));

				sb.append(", trw = " + isThrown + " ]");
			}

			return sb.toString();
		}

		/**
		 * A cache hit returns at once. Otherwise it scans running processes and caches the pid it
		 * finds. If the cache is an hour old or holds more than 50 entries, it is cleared right
		 * after that insert, so the name is returned but not kept. An unknown pid returns null and
		 * caches nothing.
		 */
		private static String getProcessNameFromPid(int givenPid) {
			String result = null;
			if (mPid_PackageName_Map_NotSaved.containsKey(String
					.valueOf(givenPid))) {
				result = mPid_PackageName_Map_NotSaved.get(String
						.valueOf(givenPid));
			} else {
				ActivityManager am = (ActivityManager) ContactsProvider2.getProviderContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> lstAppInfo = null;

				lstAppInfo = getRunningAppProcesses(am);

				if (lstAppInfo != null) {
					for (ActivityManager.RunningAppProcessInfo ai : lstAppInfo) {
						if (ai != null && ai.pid == givenPid) {
							mPid_PackageName_Map_NotSaved.put(
									String.valueOf(givenPid), ai.processName);

							// Drop the cached pid names once an hour has passed or the cache grows too large.
							if ((System.currentTimeMillis() - lastUpdatedTime) >= PERIOD_TRY_FLUSH_PROC
									|| mPid_PackageName_Map_NotSaved.size() > 50) {
								Log.secE(
										TAG,
										"Flush PacakgePidMap"
												+ " time passed : "
												+ (System.currentTimeMillis() - lastUpdatedTime)
												+ " PackageMapSize :"
												+ mPid_PackageName_Map_NotSaved
														.size()
										);
								mPid_PackageName_Map_NotSaved.clear();
								lastUpdatedTime = System
										.currentTimeMillis();
							}
							return ai.processName;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Any exception from the activity manager yields null, which the caller treats as not
		 * found.
		 */
		private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(
				ActivityManager am) {
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
			try {
				runningAppProcesses = am.getRunningAppProcesses();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return runningAppProcesses;
		}

		/**
		 * Cursors give their row count, Uri and Number give their string form, and String is
		 * returned as is; any other type, null included, gives null. Passing true skips cursor
		 * printing.
		 */
		private static String getRetVal(Object ret, boolean isFrameworkLog) {
			String retVal = null;
			if (ret instanceof Cursor) {
				if (Settings.mIsPrintCursor == true && isFrameworkLog == false) {
					printCursor((Cursor) ret, Settings.mPrintCursorCount);
				}

				if (Settings.mIsRealDuration == true
						&& Settings.mIsPrintCursor == false) {
					// Steps one row forward and back so the cursor ends where it started.
					int prevPosition = ((Cursor) ret).getPosition();
					((Cursor) ret).moveToNext();
					((Cursor) ret).moveToPosition(prevPosition);
				}

				retVal = String.valueOf(((Cursor) ret).getCount());
			} else if (ret instanceof Uri) {
				retVal = String.valueOf(ret);

			} else if (ret instanceof Number) {
				retVal = String.valueOf(ret);

			} else if (ret instanceof String) {
				retVal = (String) ret;
			}
			return retVal;
		}

		/**
		 * Logs rows to logcat ten at a time, showing BLOB columns as "#BLOB". It stops once the
		 * count passes Settings.mPrintCursorCount, so a setting of 10 prints 11 rows. It then
		 * rewinds to before the first row so the caller reads from the start.
		 */
		private static void printCursor(Cursor c, int limit) {
			StringBuffer sb = new StringBuffer();
			if (c != null) {
				if (c.getCount() == 0)
					Log.i(TAG, Arrays.toString(c
							.getColumnNames())
							+ " row count = 0 ");
				int cnt = 0;
				while (c.moveToNext()) {
					cnt++;
					for (int i = 0; i < c.getColumnCount(); i++) {
						if (c.getType(i) != Cursor.FIELD_TYPE_BLOB) {
							sb.append(new StringBuilder().append("  ").append(
									c.getColumnName(i)).append(" : ").append(
									c.getString(i)));
						} else {
							sb.append(new StringBuilder().append("  ").append(
									c.getColumnName(i)).append(" : ").append(
									"#BLOB"));
						}
					}
					sb.append("\r\n");

					if (cnt % 10 == 0) {
						Log.i(TAG, sb.toString());
						sb = new StringBuffer();
					}
					if (Settings.mPrintCursorCount != -1) {
						if (cnt > Settings.mPrintCursorCount) {
							break;
						}
					}
				}
				Log.i(TAG, sb.toString());
				if (c.getExtras() != null)
					Log.i(TAG, c.getExtras().toString());
				c.moveToPosition(-1);
			}
		}

		/**
		 * Stores the map as one JSON string under "packages"; the remove and the put are committed
		 * separately.
		 */
		private static void saveRequestedPackagesHashMap() {
			SharedPreferences pSharedPref = ContactsProvider2.mProvider.getContext()
					.getSharedPreferences("eventlog", Context.MODE_PRIVATE);
			if (pSharedPref != null) {
				JSONObject jsonObject = new JSONObject(
						mPackageNames_Map_Saved);
				String jsonString = jsonObject.toString();
				SharedPreferences.Editor editor = pSharedPref.edit();
				editor.remove("packages").commit();
				editor.putString("packages", jsonString);
				editor.commit();
			}
		}

		/**
		 * Rebuilds the package set from the stored JSON, or from an empty object if none is
		 * stored. On a parse error, the keys read so far are kept. The static field is replaced
		 * with the new map as a whole.
		 */
		private static void loadRequestedPackagesHashMap() {
			ConcurrentHashMap<String, Integer> outputMap = new ConcurrentHashMap<String, Integer>();
			SharedPreferences pSharedPref = ContactsProvider2.mProvider.getContext()
					.getSharedPreferences("eventlog", Context.MODE_PRIVATE);

			if (pSharedPref != null) {
				try {

					String jsonString = pSharedPref.getString("packages",
							(new JSONObject()).toString());
					JSONObject jsonObject = new JSONObject(jsonString);

					Iterator<String> keysItr = jsonObject.keys();
					while (keysItr.hasNext()) {
						String key = keysItr.next();
						// Values were stored as the int 0, so they parse back as Integer.
						int value = (Integer) jsonObject.get(key);
						if (outputMap == null) {
							outputMap = new ConcurrentHashMap<String, Integer>();
						}
						outputMap.put(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			EventLogUtil.mPackageNames_Map_Saved = outputMap;
		}

	}

	/**
	 * On ship builds only the export command gets past the first check, which ignores case, though
	 * the map lookup after it is exact. Unknown keys change and save nothing; a known key applies
	 * its changes, and then Settings.print saves and logs them.
	 */
	public static void tryToEnableDebugMode(String keyString) {

		if (IS_SHIP_BUILD && EVENT_EXPORT_COMMAND.equalsIgnoreCase(keyString) == false) {
			return;
		}

		if (mKeyString.containsKey(keyString)) {
			switch (mKeyString.get(keyString)) {
			case PRINT_CURSOR10:
				Settings.mIsPrintCursor = true;
				Settings.mPrintCursorCount = 10;
				Settings.mIsPrintLog = true;
				Settings.mIsDisabled = false;
				break;
			case PRINT_CURSOR_ALL:
				Settings.mIsPrintCursor = true;
				Settings.mPrintCursorCount = -1;
				Settings.mIsPrintLog = true;
				Settings.mIsDisabled = false;
				break;
			case PRINT_LOG:
				Settings.mIsPrintLog = true;
				Settings.mIsDisabled = false;
				break;
			case REAL_DURATION:
				Settings.mIsRealDuration = true;
				Settings.mIsPrintLog = true;
				Settings.mIsDisabled = false;
				break;
			case RESET:
				Settings.mIsPrintCursor = false;
				Settings.mIsPrintLog = false;
				Settings.mIsRealDuration = false;
				Settings.mPrintCursorCount = 0;
				Settings.mIsDisabled = false;
				Settings.mIsLoggingToSdcard = false;
				Settings.mAggregationModeDisableAll = false;
				break;
			case DISABLE:
				Settings.mIsDisabled = true;
				break;
			case ENABLE_SUPER_LOGGING:
				Settings.mIsLoggingToSdcard = true;
				break;
			case DISABLE_SUPER_LOGGING:
				Settings.mIsLoggingToSdcard = false;
				break;
			case CLEAR_SUPER_LOGGING:
				FileUtils.clearLogFile();
				break;
			case SEND_DUMPLOG_SHARE:
				// NEW_TASK is required to start an activity from a non-activity context; the start
				// is posted to the main looper.
				final Intent intent = new Intent(ContactsProvider2.mProvider.getContext(),
						ContactsDumpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Handler hd = new Handler(ContactsProvider2.mProvider.getContext()
						.getMainLooper());
				hd.post(new Runnable() {

					@Override
					public void run() {
						ContactsProvider2.mProvider.getContext().startActivity(intent);
					}
				});
				break;
			case DISABLE_AGGREGATION:
				Settings.mAggregationModeDisableAll = true;
				break;
			case START_EVENT_LOG_TO_LOG_FOLDER: {
				Log.v(TAG, "Eventlog migration begin.");

				// Authorized only when the calling pid runs as a process named
				// "com.android.system" and the calling uid matches a fixed package's uid. The loop
				// repeats only when an exception is thrown, up to 5 tries; a normal pass breaks at
				// once.
				boolean isAuthorized = false;
				int retry = 5;
				// Only the service mode app running in the system process may export the logs.
				while (true) {
					try {
						ActivityManager am = (ActivityManager) ContactsProvider2.mProvider.getContext()
								.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> lstAppInfo = null;

						try {
							lstAppInfo = am.getRunningAppProcesses();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						String targetProcessName = "com.android.system";
						if (lstAppInfo != null) {
							for (ActivityManager.RunningAppProcessInfo ai : lstAppInfo) {
								if (ai != null
										&& (ai.pid == Binder.getCallingPid() && targetProcessName
												.compareTo(ai.processName) == 0)) {
									PackageManager pm = ContactsProvider2.mProvider.getContext()
											.getPackageManager();
									PackageInfo pkgInfo = pm.getPackageInfo(
											"com.sec.android.app.servicemodeapp", 0);
									if (pkgInfo.applicationInfo.uid == Binder
											.getCallingUid()) {
										isAuthorized = true;
									}
								}
							}
						}
					} catch (Exception e1) {
						if (--retry == 0)
							break;
						else
							continue;
					}
					break;
				}
				if (!isAuthorized) {
					Log.v(TAG, "Not authorized.");
				} else if (!mIsCopy) {
					// The copy runs on its own thread. mIsCopy is checked again there because two
					// export calls can both pass the outer check.
					final HandlerThread backgroundThread = new HandlerThread(
							"CopyFileThread", Process.THREAD_PRIORITY_BACKGROUND);
					backgroundThread.start();

					Handler handler = new Handler(backgroundThread.getLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (mIsCopy == false) {
								mIsCopy = true;
								long time = System.currentTimeMillis();
								try {
									// Flushing first puts pending buffered lines into the files
									// before they are copied.
									EventFileLogger.flushStringBuffers();
									FileUtils.copyFile(FileUtils.mFileSaveFolder,
											FileUtils.mFileCopyToFolder);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Log.v(TAG,
										"Log file copied completed to internal storage. "
												+ (System.currentTimeMillis() - time)
												+ "ms");

								// The flag stays set for three more seconds, so exports requested
								// right after a copy skip it. The thread quits when it finishes
								// either way.
								SystemClock.sleep(3 * 1000);
								mIsCopy = false;
							}
							backgroundThread.quit();
						}
					});
				}
				break;
			}
			default:
			break;
			}
			Settings.print();
		}
	}

	public static void init(final ContactsDatabaseHelper contactsHelper) {
		Initializer.init(contactsHelper);
	}

	public static void tryLog(final int type, final long durationMillis,
			final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder,
			final ContentValues cv, final Object ret, final boolean isThrown) {
		EventLogger.tryLog(type, durationMillis, uri, projection, selection,
				selectionArgs, sortOrder, cv, ret, isThrown);
	}

	/** A provider request, run and timed by logRequest. */
	public interface Request<T, E extends Exception> {
		T run() throws E;
	}

	/** Runs a provider request, then tryLog's it with its time, result and whether it threw. */
	public static <T, E extends Exception> T logRequest(final int type, final Uri uri,
			final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder, final ContentValues cv, Request<T, E> request) throws E {
		// elapsedRealtime is monotonic, so wall-clock changes do not distort the duration.
		long start = SystemClock.elapsedRealtime();
		T ret = null;
		// Starts true so that if run throws, the finally logs a throw with a null result, and the
		// exception still propagates.
		boolean isThrown = true;
		try {
			ret = request.run();
			isThrown = false;
			return ret;
		} finally {
			tryLog(type, SystemClock.elapsedRealtime() - start, uri, projection, selection,
					selectionArgs, sortOrder, cv, ret, isThrown);
		}
	}

	private enum DEBUG_TAGS {
		PRINT_CURSOR10, PRINT_CURSOR_ALL, PRINT_LOG, REAL_DURATION, RESET, DISABLE, ENABLE_SUPER_LOGGING, DISABLE_SUPER_LOGGING, CLEAR_SUPER_LOGGING, SEND_DUMPLOG_SHARE, DISABLE_AGGREGATION, DECRYPT_EVENT_LOG_FILE,START_EVENT_LOG_TO_LOG_FOLDER
	}

	/**
	 * Exact key strings mapped to debug actions; tryToEnableDebugMode ignores any string not
	 * present here.
	 */
	private static final ConcurrentHashMap<String, DEBUG_TAGS> mKeyString = new ConcurrentHashMap<String, DEBUG_TAGS>();

	static {
		// Static initializers run at class load, before any tryToEnableDebugMode call can read the
		// map.
		mKeyString.put("***00#", DEBUG_TAGS.RESET);
		mKeyString.put("***11#", DEBUG_TAGS.PRINT_CURSOR10);
		mKeyString.put("***22#", DEBUG_TAGS.PRINT_CURSOR_ALL);
		mKeyString.put("***33#", DEBUG_TAGS.PRINT_LOG);
		mKeyString.put("***44#", DEBUG_TAGS.REAL_DURATION);
		mKeyString.put("***55#", DEBUG_TAGS.DISABLE);
		mKeyString.put("***66#", DEBUG_TAGS.ENABLE_SUPER_LOGGING);
		mKeyString.put("***77#", DEBUG_TAGS.DISABLE_SUPER_LOGGING);
		mKeyString.put("***88#", DEBUG_TAGS.CLEAR_SUPER_LOGGING);
		mKeyString.put("***99#", DEBUG_TAGS.SEND_DUMPLOG_SHARE);
		mKeyString.put("***01#", DEBUG_TAGS.DISABLE_AGGREGATION);
		mKeyString.put("***02#", DEBUG_TAGS.DECRYPT_EVENT_LOG_FILE);
		mKeyString.put(EVENT_EXPORT_COMMAND, DEBUG_TAGS.START_EVENT_LOG_TO_LOG_FOLDER);
	}
}

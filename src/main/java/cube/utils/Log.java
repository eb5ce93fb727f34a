package cube.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A log print tool for Android.</p> You can choose to print the logs on the
 * screen or save them to a file.
 * 
 */
public final class Log {
	// constant for Config
	public static boolean isWrite = false;// whether write log to file
	/**
	 * When false, every print method returns -1 without calling android.util.Log.
	 */
	public static boolean isPrint = true;// whether print log to logcat
	private static final String LOGNAME = "error.txt";// name of log file
	/**
	 * Resolved once, when the class loads.
	 */
	private static final String DIRPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/sip/"; // directory
																		// of
																		// file

	// The prefix of logs
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Used only by i(Object) and i(String); setTag changes it for those two alone.
	 */
	private static String defaultTag = "sip";// log tag

	private Log() {
	}

	/**
	 * Create all missing directories and files.
	 * 
	 * @param dirPath
	 * @param fileName
	 * @return
	 */
	public static String createMkdirsAndFiles(String dirPath, String fileName) {
		String reslut = null;
		// An empty path turns file logging off for the rest of the process, not just this call.
		if (TextUtils.isEmpty(dirPath)) {
			isWrite = false;
			return reslut;
		} else {
			File dir = new File(dirPath);
			if (!dir.exists()) {
				try {
					// mkdirs reports failure by returning false, so the catch sees only runtime
					// errors. A failed mkdirs falls through to createNewFile, whose IOException
					// then disables writing.
					dir.mkdirs();
				} catch (Exception e) {
					throw new RuntimeException("创建文件夹不成功");
				}
			}
			File file = new File(dir, fileName);
			if (!file.exists()) {
				try {
					// An IOException turns off isWrite, so later error logs no longer reach the
					// file.
					file.createNewFile();
				} catch (IOException e) {
					isWrite = false;
					return reslut;
				}
			}
			// Returns the absolute path whether the file was just created or already existed.
			return file.getAbsolutePath();
		}
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * 
	 * @param object
	 *            msg
	 */
	public static int d(Object object, String msg) {
		if (isPrint) {
			// The tag is the simple class name of object, so a null object throws
			// NullPointerException.
			return android.util.Log.d(object.getClass().getSimpleName(), msg);
		}
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int d(String tag, String msg) {
		if (isPrint) {
			// A null msg logs nothing and returns -1.
			if (msg != null) {
				return android.util.Log.d(tag, msg);
			}
		}
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static int d(String tag, String msg, Throwable tr) {
		if (isPrint) {
			if (msg != null) {
				return android.util.Log.d(tag, msg, tr);
			}
		}
		return -1;
	}

	/**
	 * A call with exactly two strings picks d(String, String); this overload takes other argument
	 * lists.
	 */
	public static int d(String tag, Object... objs) {
		if (isPrint)
			return android.util.Log.d(tag, getLogMessage(objs));
		return -1;
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 * 
	 * @param object
	 *            msg
	 */
	public static int e(Object object, String msg) {
		// Writes to the file before printing. The file write also runs for a null msg, which
		// appears there as "null".
		if (isWrite)
			write(object.getClass().getSimpleName(), msg);
		if (isPrint)
			return android.util.Log.e(object.getClass().getSimpleName(), msg);
		return -1;
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int e(String tag, String msg) {
		// The file write comes before the null check, so a null msg still reaches the file as
		// "null".
		if (isWrite)
			write(tag, msg);
		if (isPrint) {
			if (msg != null)
				return android.util.Log.e(tag, msg);
		}
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#ERROR} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static int e(String tag, String msg, Throwable tr) {
		// Only tag and msg go to the file; tr is only printed.
		if (isWrite)
			write(tag, msg);
		if (isPrint) {
			if (msg != null)
				return android.util.Log.e(tag, msg, tr);
		}
		return -1;
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message. <br/>
	 * group the object contents
	 * 
	 * @param tag
	 * @param objs
	 * @return
	 */
	public static int e(String tag, Object... objs) {
		// Unlike the other e overloads, this one never writes to the file.
		if (isPrint)
			return android.util.Log.e(tag, getLogMessage(objs));
		return -1;
	}

	/**
	 * Handy function to get a loggable stack trace from a Throwable
	 * 
	 * @param tr
	 *            An exception to log
	 */
	private static String exToString(Throwable tr) {
		// Closing the PrintWriter flushes the stack trace into sw before it is read.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	private static String getLogMessage(Object... msgs) {
		// Null or empty input gives "". Pieces are joined with no separator and nulls are skipped,
		// so ("a", null, 1) gives "a1".
		if (msgs == null || msgs.length <= 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Object obj : msgs) {
			if (obj != null)
				sb.append(obj.toString());
		}
		return sb.toString();
	}

	public static int i(Object object) {// print the content of object
		// A null object logs nothing and returns -1.
		if (isPrint && object != null)
			return android.util.Log.i(defaultTag, object.toString());
		return -1;
	}

	/**
	 * Use custom log tag, print log with type of INFO
	 * 
	 * @param object
	 * @param msg
	 */
	public static int i(Object object, String msg) {
		if (isPrint)
			return android.util.Log.i(object.getClass().getSimpleName(), msg);
		return -1;
	}

	/**
	 * Use default log tag, print log with type of INFO
	 * 
	 * @param msg
	 */
	public static int i(String msg) {
		if (isPrint && msg != null)
			return android.util.Log.i(defaultTag, msg);
		return -1;
	}

	/**
	 * Send an {@link android.util.Log#INFO} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int i(String tag, String msg) {
		if (isPrint) {
			if (msg != null) {
				return android.util.Log.i(tag, msg);
			}
		}
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#INFO} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static int i(String tag, String msg, Throwable tr) {
		if (isPrint) {
			if (msg != null)
				return android.util.Log.i(tag, msg, tr);
		}
		return -1;
	}

	public static int i(String tag, Object... objs) {
		if (isPrint)
			return android.util.Log.i(tag, getLogMessage(objs));
		return -1;
	}

	public static void setTag(String tag) {
		defaultTag = tag;
	}

	/**
	 * Send an {@link android.util.Log#VERBOSE} log message.
	 * 
	 * @param object
	 *            Its class name is used as the tag.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int v(Object object, String msg) {
		if (isPrint)
			return android.util.Log.v(object.getClass().getSimpleName(), msg);
		return -1;
	}

	/**
	 * Send an {@link android.util.Log#VERBOSE} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int v(String tag, String msg) {
		if (isPrint) {
			if (msg != null) {
				return android.util.Log.v(tag, msg);
			}
		}
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#VERBOSE} log message and log the
	 * exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static int v(String tag, String msg, Throwable tr) {
		if (isPrint) {
			if (msg != null)
				return android.util.Log.v(tag, msg, tr);
		}
		return -1;
	}

	public static int v(String tag, Object... objs) {
		if (isPrint)
			return android.util.Log.v(tag, getLogMessage(objs));
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#WARN} log message.
	 * 
	 * @param object
	 *            Its class name is used as the tag.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int w(Object object, String msg) {
		if (isPrint)
			return android.util.Log.w(object.getClass().getSimpleName(), msg);
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#WARN} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int w(String tag, String msg) {
		if (isPrint) {
			if (msg != null) {
				return android.util.Log.w(tag, msg);
			}
		}
		return -1;
	}

	/**
	 * Send a {@link android.util.Log#WARN} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static int w(String tag, String msg, Throwable tr) {
		if (isPrint) {
			if (msg != null) {
				return android.util.Log.w(tag, msg, tr);
			}
		}
		return -1;
	}

	public static int w(String tag, Object... objs) {
		if (isPrint)
			return android.util.Log.w(tag, getLogMessage(objs));
		return -1;
	}

	/**
	 * Write log message into the log file.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void write(String tag, String msg) {
		// write errors to file
		String path = createMkdirsAndFiles(DIRPATH, LOGNAME);
		// Each write rechecks the path, so a deleted log file is created again. An empty path
		// skips the write.
		if (!TextUtils.isEmpty(path)) {
			// The timestamp runs straight into the tag with no space, followed by the arrow, the
			// message and a separator line.
			write2File(path, DateFormat.format(FORMAT, System
					.currentTimeMillis())
					+ tag
					+ "========>>"
					+ msg
					+ "\n=================================分割线=================================",
					true);// 写入文件
		}
	}

	/**
	 * Uses an empty tag and the full stack trace as the message.
	 */
	public static void write(Throwable ex) {
		write("", exToString(ex));
	}

	/**
	 * Opens and closes the file on every call. With append true, earlier entries are kept. IO
	 * errors are printed to stderr and swallowed.
	 */
	public static void write2File(String filePath, String content,
			boolean append) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(filePath, append));
			writer.write(content);
			// Adds the platform line separator after the separator line.
			writer.newLine();// 换行
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

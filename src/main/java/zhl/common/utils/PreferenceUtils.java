package zhl.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences 读写。对象（Serializable）以带标记的 Base64 文本保存。
 */
public class PreferenceUtils {

	private static final String FILE = "zhl_common_prefs";
	private static final String OBJECT_MARK = "\u0001obj:";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/** 没有时为 "" */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	/** 按值的类型保存；其他类型按对象保存 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, encode(value));
		}
		editor.apply();
	}

	/** 保存的值（对象已还原），没有时为 null */
	public static Object get(Context context, String key) {
		Object value = prefs(context).getAll().get(key);
		if (value instanceof String && ((String) value).startsWith(OBJECT_MARK)) {
			return decode((String) value);
		}
		return value;
	}

	/** 保存的值，没有时为 defValue */
	public static <T> T get(Context context, String key, T defValue) {
		Object value = get(context, key);
		return value == null ? defValue : (T) value;
	}

	public static void putObject(Context context, String key, Object value) {
		prefs(context).edit().putString(key, value == null ? "" : encode(value)).apply();
	}

	/** 没有或为空时为 null */
	public static Object getObject(Context context, String key) {
		String value = prefs(context).getString(key, "");
		return value.startsWith(OBJECT_MARK) ? decode(value) : null;
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	private static String encode(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return OBJECT_MARK + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			throw new IllegalArgumentException("not serializable: " + value.getClass().getName(), e);
		}
	}

	private static Object decode(String value) {
		try {
			byte[] bytes = Base64.decode(value.substring(OBJECT_MARK.length()), Base64.NO_WRAP);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}

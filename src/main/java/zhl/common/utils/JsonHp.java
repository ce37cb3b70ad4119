/*
 * Provides one lazily built Gson shared by static helpers that convert between JSON and objects.
 * That Gson writes null fields, skips fields marked @GsonSkip, reads JSON null strings as "" and
 * reads booleans leniently. It also leaves HTML characters unescaped. All helpers go through
 * getGson(), so these rules apply to every conversion made here.
 */
package zhl.common.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.json.JSONException;

/**
 * JSON 工具类
 */
public class JsonHp {
	/**
	 * Gson 解析
	 */
	private static Gson gson;

	/**
	 * Malformed input surfaces as Gson's unchecked exceptions. The body never throws the declared
	 * JSONException, but callers must still handle it because it is checked.
	 */
	public static <T> T fromJson2(String paramString, Class<T> paramClass)
			throws JSONException {
		return JsonHp.getGson().fromJson(paramString, paramClass);
	}

	/**
	 * The TypeToken keeps generic information, e.g. new TypeToken<List<Foo>>(){} to parse a JSON
	 * array into a typed list.
	 */
	public static <T> T fromJsonType(String paramString,
			TypeToken<T> paramTypeToken) throws JSONException {
		return JsonHp.getGson().fromJson(paramString, paramTypeToken.getType());
	}

	public static <T> String toJson2(T paramT) throws JSONException {
		return JsonHp.getGson().toJson(paramT);
	}

	/**
	 * Built on the first call and reused afterwards, so every helper shares one configuration.
	 */
	public static Gson getGson() {
		if (gson == null) {
			GsonBuilder localGsonBuilder = new GsonBuilder();
			// 为null的key 仍然输出
			localGsonBuilder.serializeNulls();
			// Fields annotated with GsonSkip are left out both when writing and when reading.
			localGsonBuilder
					.setExclusionStrategies(new SkipAnnotatedFieldStrategy());
			// Registered for String, so every String field and value passes through StringAdapter.
			localGsonBuilder.registerTypeAdapter(String.class,
					new StringAdapter());
			localGsonBuilder.registerTypeAdapter(Boolean.class,
					new BooleanAdapter());
			// Registered for both boxed and primitive booleans, so both kinds of field parse
			// leniently.
			localGsonBuilder.registerTypeAdapter(Boolean.TYPE,
					new BooleanAdapter());
			localGsonBuilder.disableHtmlEscaping();
			gson = localGsonBuilder.create();
		}
		return gson;
	}

	/**
	 * 文本解析适配器
	 */
	private static class StringAdapter extends TypeAdapter<String> {

		@Override
		public String read(JsonReader reader) throws IOException {
			return readString(reader);
		}

		@Override
		public void write(JsonWriter writer, String value) throws IOException {
			writeString(writer, value);
		}

		public String readString(JsonReader reader) throws IOException {
			// A JSON null comes back as "" instead of null. Numbers are read as text, e.g. 5
			// becomes "5". Keys absent from the JSON keep the field's Java default.
			String str = "";
			// json 解析结果若为null,处理成空字符串
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
			} else {
				str = reader.nextString();
			}
			return str;
		}

		public void writeString(JsonWriter writer, String value)
				throws IOException {
			// null is still written as JSON null, so a null field written out and read back
			// becomes "".
			if (value == null) {
				writer.nullValue();
			} else {
				writer.value(value);
			}
		}
	}

	/**
	 * boolean 类型适配
	 */
	private static class BooleanAdapter extends TypeAdapter<Boolean> {

		@Override
		public Boolean read(JsonReader reader) throws IOException {
			return readBoolean(reader);
		}

		@Override
		public void write(JsonWriter writer, Boolean value) throws IOException {
			writeBoolean(writer, value);
		}

		public Boolean readBoolean(JsonReader reader) throws IOException {
			// Fallback chain: a JSON boolean is used as-is, a number is true when non-zero (0
			// gives false, 2 gives true), and text "0" or "" is false while other text is true. If
			// every attempt fails, the result is false.
			Boolean result = false;
			// json 解析结果若为null,处理成false
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				result = false;
			} else {
				try {
					result = reader.nextBoolean();
				} catch (Exception e) {
					try {
						// Reached only after nextBoolean failed; Gson also parses quoted numeric
						// text here, so "1" gives true.
						result = (reader.nextInt() != 0);
					} catch (Exception e1) {
						try {
							String json = reader.nextString();
							if (json.equals("0") || json.equals("")) {
								result = false;
							} else {
								result = true;
							}
						} catch (Exception e2) {
							result = false;
						}
					}
				}
			}
			return result;
		}

		public void writeBoolean(JsonWriter writer, Boolean value)
				throws IOException {
			if (value == null) {
				writer.nullValue();
			} else {
				writer.value(value);
			}

		}

	}

	/**
	 * 标记不被 GSON 处理的字段
	 */
	@Target({ ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface GsonSkip {
	}

	/**
	 * 跳过 GsonSkip 标记字段策略
	 */
	public static class SkipAnnotatedFieldStrategy implements
			ExclusionStrategy {
		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			// This works because GsonSkip has runtime retention. shouldSkipClass above never
			// excludes a whole type.
			return f.getAnnotation(GsonSkip.class) != null;
		}
	}

}

/*
 * Turns a sequence of JSON descriptors into typed arguments and calls a public static start method
 * on a class named by the first descriptor. Each descriptor holds a type tag, a value and, where
 * needed, a class name; a switch maps the tag to a parameter class and converts the value with the
 * shared Gson instance. The first slot only names the target class. It is then overwritten with
 * Context and the calling activity, so start must take a Context first and then the other
 * parameters in descriptor order.
 */
package com.pelbelor.fep.aphone.util.reflect;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;

public class ReflectLauncher {
    /**
     * Any exception is printed and swallowed, so a failed launch leaves the caller unchanged; this
     * covers a missing class, a missing start method and a malformed descriptor. With an empty
     * array, the read of slot 0 throws and is caught the same way.
     */
    @SuppressWarnings("unchecked")
    public static void startActivityFromJson(String[] data, BaseActivity activity) {
        try {
            // Three parallel arrays indexed by descriptor position; only paramsClass and
            // paramsValue reach the reflective call.
            String[] className = new String[data.length];
            Class[] paramsClass = new Class[data.length];
            Object[] paramsValue = new Object[data.length];
            Map<String, Object> paramsMap = null;
            String paramsType = "";

            for (int i = 0; i < data.length; i++) {
                String action = data[i];
                //将action转换为map
                Type type = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                // Parsed as a generic map, so Gson turns JSON numbers into Double. The primitive
                // cases below cast value to String, so numbers must arrive quoted, e.g. "5".
                paramsMap = JsonHp.getGson().fromJson(action, type);
                className[i] = (String) paramsMap.get("class_name");
                paramsType = (String) paramsMap.get("type");
                Object obj = paramsMap.get("value");
                // A missing type key makes paramsType null, and the switch then throws, ending the
                // whole launch.
                switch (paramsType) {
                    case "Boolean":
                        paramsClass[i] = Boolean.class;
                        paramsValue[i] = Boolean.valueOf((String) obj);
                        break;
                    case "boolean":
                        // Boolean and boolean differ only in the class recorded. That class must
                        // match the declared parameter for getMethod to find start; the value is
                        // boxed either way.
                        paramsClass[i] = boolean.class;
                        paramsValue[i] = Boolean.valueOf((String) obj).booleanValue();
                        break;
                    case "Integer":
                        paramsClass[i] = Integer.class;
                        paramsValue[i] = Integer.valueOf((String) obj);
                        break;
                    case "int":
                        paramsClass[i] = int.class;
                        paramsValue[i] = Integer.valueOf((String) obj).intValue();
                        break;
                    case "Long":
                        paramsClass[i] = Long.class;
                        paramsValue[i] = Long.valueOf((String) obj);
                        break;
                    case "long":
                        paramsClass[i] = long.class;
                        paramsValue[i] = Long.valueOf((String) obj).longValue();
                        break;
                    // The value is a nested JSON object; it is re-serialized and parsed into the
                    // class named by class_name.
                    case "jsonObject":
                        Class clazz1 = Class.forName(className[i]);
                        String jsonObject = JsonHp.getGson().toJson((Map) obj);
                        Object object1 = JsonHp.getGson().fromJson(jsonObject, clazz1);
                        paramsClass[i] = clazz1;
                        paramsValue[i] = object1;
                        break;
                    // The value is a JSON array of objects, and each one is converted into an
                    // instance of class_name.
                    case "jsonArray":
                        Class clazz2 = Class.forName(className[i]);
                        List objectList = new ArrayList();
                        for (Map tempMap : (List<Map>) obj) {
                            String jsonObject1 = JsonHp.getGson().toJson(tempMap);
                            objectList.add(JsonHp.getGson().fromJson(jsonObject1, clazz2));
                        }
                        // The recorded parameter type is ArrayList itself, so the matching start
                        // parameter must be declared as ArrayList. getMethod does not match
                        // supertypes such as List.
                        paramsClass[i] = objectList.getClass();
                        paramsValue[i] = objectList;
                        break;
                    // Any other tag, including an empty one, loads class_name as the parameter
                    // type and passes the parsed value unchanged.
                    default:
                        paramsClass[i] = Class.forName(className[i]);
                        paramsValue[i] = obj;
                }
            }

            // Whatever class slot 0 resolved to becomes the class searched for start. For example,
            // [{class_name: a.B, type: ""}, {type: "int", value: "5"}] looks up a.B.start(Context,
            // int) and calls it with the activity and 5.
            Class currenClass = paramsClass[0];
            paramsClass[0] = Context.class;
            Method method = currenClass.getMethod("start", paramsClass);
            paramsValue[0] = activity;
            // A null receiver works only for a static start; an instance method makes invoke
            // throw, which the catch absorbs.
            method.invoke(null, paramsValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

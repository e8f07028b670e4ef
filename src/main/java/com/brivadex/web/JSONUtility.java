/*
 * Converts between JSON text and plain Java collections. Parsing walks a JSONObject or JSONArray
 * recursively through toMap, toList and fromJson, turning every nested object into a HashMap,
 * every array into an ArrayList and JSON null into null. Writing walks Maps and Collections
 * through toJson back into JSONObject and JSONArray. Parse failures give empty results rather than
 * exceptions.
 */
package com.brivadex.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Description：JSON 文本与 HashMap/ArrayList 互转。
 * 解析时嵌套对象为 HashMap，数组为 ArrayList，字符串、Boolean、数字（Integer/Long/Double）照原样，JSON 的 null 为 null。
 */
public class JSONUtility {

	/** JSON 对象文本转 HashMap；null 或不是 JSON 对象时为空 HashMap */
	public static HashMap<String, Object> jsonString2Map(String json) {
		if (json != null) {
			try {
				// Text that does not parse, or whose top level is an array, falls to the empty
				// map, so "[1]" and "{}" both give an empty HashMap.
				return toMap(new JSONObject(json));
			} catch (JSONException e) {
				// 不是 JSON 对象
			}
		}
		return new HashMap<String, Object>();
	}

	/** JSON 数组文本转 ArrayList；null 或不是 JSON 数组时为空 ArrayList */
	public static ArrayList<Object> jsonString2List(String json) {
		if (json != null) {
			try {
				// Likewise, "{}" or text that does not parse gives an empty list.
				return toList(new JSONArray(json));
			} catch (JSONException e) {
				// 不是 JSON 数组
			}
		}
		return new ArrayList<Object>();
	}

	/** Map 转 JSON 对象文本（嵌套的 Map、Collection 一并转换）；skipNull 为 true 时略去值为 null 的项。map 为 null 时返回 null */
	public static String map2Json(Map map, boolean skipNull) {
		return map == null ? null : toJson(map, skipNull).toString();
	}

	/** Map、Collection、数字、Boolean 转 JSON 文本；其他（字符串、null 等）没有 JSON 形式，返回 null */
	public static String object2Json(Object object, boolean skipNull) {
		// Strings are excluded on purpose: object2Json("a") returns null rather than a quoted
		// string.
		if (object instanceof Map || object instanceof Collection
				|| object instanceof Number || object instanceof Boolean) {
			return toJson(object, skipNull).toString();
		}
		return null;
	}

	private static Object toJson(Object value, boolean skipNull) {
		try {
			if (value instanceof Map) {
				JSONObject object = new JSONObject();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					// With skipNull, {a=null, b=1} writes {"b":1}; without it, it writes
					// {"a":null,"b":1}.
					if (entry.getValue() != null || !skipNull) {
						// Keys go through String.valueOf, so an Integer key 1 becomes "1" and a
						// null key becomes "null".
						object.put(String.valueOf(entry.getKey()), toJson(entry.getValue(), skipNull));
					}
				}
				return object;
			}
			if (value instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object item : (Collection<?>) value) {
					array.put(toJson(item, skipNull));
				}
				return array;
			}
		} catch (JSONException e) {
			// JSONObject.put rejects some values, such as a NaN Double, with a checked
			// JSONException; it surfaces here as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
		// Leaves are put as they are, except null, which becomes JSONObject.NULL so it is written
		// as JSON null.
		return value == null ? JSONObject.NULL : value;
	}

	private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// HashMap keeps no key order, so the parsed map's order can differ from the text's.
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	private static ArrayList<Object> toList(JSONArray array) throws JSONException {
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		return value == JSONObject.NULL ? null : value;
	}

}

/*
 * Stand-in for the host framework: JSON mapping of beans, lists and maps, on fastjson (so the
 * entities' @JSONField annotations apply).
 */
package com.huawei.w3.mobile.core.core.parser.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static <T> T parseJson2Object(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /** A mutable ArrayList, or null for no text. */
    public static <T> List<T> parseJson2List(String jsonArray, Class<T> clazz) {
        List<T> list = JSON.parseArray(jsonArray, clazz);
        return list == null ? null : new ArrayList<T>(list);
    }

    public static Map<String, Object> parseJson2Map(String json) {
        return JSON.parseObject(json);
    }

    public static String parseObject2Json(Object object) {
        return JSON.toJSONString(object);
    }
}

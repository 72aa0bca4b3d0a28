/*
 * Serializes any object to a JSON string with a new Gson instance.
 */
package com.zenvivo.im.zenvivo_im.nim.util;

import com.google.gson.Gson;

/** JSON 辅助程序工具. */
public class JsonUtil {
    public static String object2jsonString(Object entity){
        return new Gson().toJson(entity);
    }
}

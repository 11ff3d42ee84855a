package com.welvimex.www.utils;

import android.text.TextUtils;

import com.welvimex.www.logical.PaymentResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class JSONUtil {

    /**
     * Reads an id list sent by Unity: a JSON array text, or a JsonUtility wrapper object holding
     * one array, e.g. {"items": ["a", "b"]}. Null, empty or unreadable text gives an empty list.
     */
    public static ArrayList<String> convertUnityJsonList(String json) {
        ArrayList<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            String text = json.trim();
            JSONArray array = null;
            if (text.startsWith("[")) {
                array = new JSONArray(text);
            } else {
                JSONObject wrapper = new JSONObject(text);
                for (Iterator<String> keys = wrapper.keys(); keys.hasNext() && array == null; ) {
                    array = wrapper.optJSONArray(keys.next());
                }
            }
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            LogUtil.e("convertUnityJsonList: " + e.getMessage());
            list.clear();
        }
        return list;
    }

    /**
     * Each result's toJSONObject(); null gives an empty array.
     */
    public static JSONArray list2JSONArray(ArrayList<PaymentResult> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (PaymentResult result : list) {
                array.put(result.toJSONObject());
            }
        }
        return array;
    }
}

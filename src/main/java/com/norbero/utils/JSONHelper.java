/*
 * Builds the JSON request bodies the app sends. Each static method places its arguments in an
 * inner object and puts that object under one outer key, such as "user", "message" or "settings".
 * If JSONException is thrown, it is caught and printed, and the method still returns the outer
 * object, which may then be partly filled. Android's JSONObject.put drops a key whose value is
 * null, so null arguments leave their keys out instead of writing JSON null.
 */
package com.norbero.utils;

import com.norbero.constants.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    /**
     * Returns
     * {"social":{"token":...},"user":{"first_name":...,"last_name":...,"email":...,"city":""}}.
     * This is the only builder here with two top-level keys.
     */
    public static JSONObject CreateSocialLoginJSONObject(String token, String fname, String lname, String email) {

        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("token", token);
            jsonObject.put("social", jsonObject_1);

            JSONObject jsonObject_2 = new JSONObject();
            jsonObject_2.put("first_name", fname);
            jsonObject_2.put("last_name", lname);
            jsonObject_2.put("email", email);
            // city is always sent as an empty string.
            jsonObject_2.put("city", "");
            jsonObject.put("user", jsonObject_2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns {"user":{"first_name","last_name","email","password"}}, with each value taken from
     * the matching argument.
     */
    public static JSONObject CreateRegisterJSONObject(String fname, String lname, String email, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("first_name", fname);
            jsonObject_1.put("last_name", lname);
            jsonObject_1.put("email", email);
            jsonObject_1.put("password", password);
            jsonObject.put("user", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns {"user":{"email":email}}.
     */
    public static JSONObject CreateForgotPasswordJSONObject(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("email", email);
            jsonObject.put("user", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns {"user":{"email":...,"password":...}}. For example, ("a", "b") gives
     * {"user":{"email":"a","password":"b"}}.
     */
    public static JSONObject CreateLoginJSONObject(String email, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("email", email);
            jsonObject_1.put("password", password);
            jsonObject.put("user", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns {"location":{"name":location}}.
     */
    public static JSONObject CreateSetLocationJSONObject(String location) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("name", location);
            jsonObject.put("location", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The parameters map to different keys: city goes to "location", road goes to "title", desc
     * goes to "description", and msg_id goes to "message_category_id". msg_id is sent as a JSON
     * string, not a number.
     */
    public static JSONObject PutDataInMessageJSONObject(String city, String road, String desc, String msg_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("location", city);
            jsonObject_1.put("title", road);
            jsonObject_1.put("description", desc);
            jsonObject_1.put("message_category_id", msg_id);
            jsonObject.put("message", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns {"settings":{"push","push_categories","push_regions"}}. push is sent as a string,
     * and the two arrays are nested as JSON arrays as given.
     */
    public static JSONObject PutSettingJSONObject(String push, JSONArray push_categories, JSONArray push_regions) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("push", push);
            jsonObject_1.put("push_categories", push_categories);
            jsonObject_1.put("push_regions", push_regions);
            jsonObject.put("settings", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Both ints are sent as JSON numbers inside an inner "status" object, which sits under an
     * outer "status" key. For example, (7, 1) gives {"status":{"message_id":7,"status":1}}.
     */
    public static JSONObject CreateSetStatusJSONObject(int message_id, int status) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put("message_id", message_id);
            jsonObject_1.put("status", status);
            jsonObject.put("status", jsonObject_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The device id key comes from Constants.device_id. The other two keys are literals. All three
     * go under "user".
     */
    public static JSONObject CreatePushRegJSONObject(String device_id, String reg_id, String device_type) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject_1 = new JSONObject();
            jsonObject_1.put(Constants.device_id, device_id);
            jsonObject_1.put("reg_id", reg_id);
            jsonObject_1.put("device_type", device_type);
            jsonObject.put("user", jsonObject_1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}

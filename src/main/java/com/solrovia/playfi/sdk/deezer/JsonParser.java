/*
 * Turns Deezer web API JSON text into model objects with Gson. parseObject maps a whole answer
 * onto one class, while parseList, parseTotal and parseChecksum each parse the same text again
 * from its root object and read one key of a list answer. Malformed JSON comes out as a
 * DeezerException with PLAYFI_DEEZER_JSON_ERROR instead of a Gson exception.
 */
package com.solrovia.playfi.sdk.deezer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps web API answers to the models: a list answer is {"data": [...], "total": n, "checksum": "..."}.
 */
class JsonParser {

    static <T> T parseObject(Class<T> type, String json) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            throw new DeezerException(DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR);
        }
    }

    static <T> List<T> parseList(Class<T> type, String json) {
        List<T> list = new ArrayList<>();
        // A missing "data" key, or one that is not an array, gives an empty list rather than an
        // error; each array element is mapped onto type on its own.
        JsonElement data = root(json).get("data");
        if (data != null && data.isJsonArray()) {
            Gson gson = new Gson();
            for (JsonElement item : (JsonArray) data) {
                list.add(gson.fromJson(item, type));
            }
        }
        return list;
    }

    static int parseTotal(String json) {
        JsonElement total = root(json).get("total");
        // An answer without "total" counts as 0.
        return total != null ? total.getAsInt() : 0;
    }

    static String parseChecksum(String json) {
        JsonElement checksum = root(json).get("checksum");
        // An answer without "checksum" gives null.
        return checksum != null ? checksum.getAsString() : null;
    }

    private static JsonObject root(String json) {
        try {
            // Any RuntimeException is caught, so text that parses but is not an object, such as a
            // bare array, is reported the same way as malformed JSON.
            return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DeezerException(DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR);
        }
    }
}

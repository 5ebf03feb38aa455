/*
 * Holds one sticker item parsed from a params.json entry, together with the bitmap decoded for one
 * frame index.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashItem {
    public Bitmap bitmap;
    /**
     * anchor is set only for type 2; other types keep 0.
     */
    public int width, height, type, anchor, frameIndex;
    /**
     * Fractions of the canvas width and height, set only for type 1.
     */
    public double[] position;
    public String path, id;

    /**
     * Can be called repeatedly, and nulling the field makes later draws skip this item.
     */
    public void recycle() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * A missing or wrong-typed required key throws the JSONException to the caller. Type 2 reads an
     * anchor; type 1 reads a relative position.
     */
    public FlashItem(JSONObject itemJson) throws JSONException {
        try {
            width = itemJson.getInt("width");
            height = itemJson.getInt("height");
            id = itemJson.getString("id");
            // A missing type counts as 1; a type other than 1 or 2 leaves anchor at 0 and position
            // null.
            type = itemJson.optInt("type", 1);
            if (type == 2) {// 脸部运动
                anchor = itemJson.getInt("pPoint");
            } else if (type == 1) {// 素材
                position = new double[2];
                JSONArray location = itemJson.getJSONArray("position");
                position[0] = location.getDouble(0);
                position[1] = location.getDouble(1);
            }
        } catch (JSONException e) {
            throw e;
        }
    }
}

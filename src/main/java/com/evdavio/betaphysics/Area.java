package com.evdavio.betaphysics;

import android.graphics.Rect;

class Area {
    final int left_top_x;
    final int left_top_y;
    public final int width;
    public final int height;

    Area(int left_top_x, int left_top_y, int width, int height) {
        this.left_top_x = left_top_x;
        this.left_top_y = left_top_y;
        this.width = width;
        this.height = height;
    }

    Area(Rect rect) {
        this.left_top_x = rect.left;
        this.left_top_y = rect.top;
        this.width = rect.right - rect.left;
        this.height = rect.bottom - rect.top;
    }

    /**
     * Returns the intersection of an area and a photo displayed on the center of the screen.
     * @param photoW the original photo width
     * @param photoH the original photo height
     * @param screen_w the screen width
     * @param screen_h the screen height
     * @param area the area to intersect
     * @return the area at the (photoH x photoW) photo
     */
    static Area getPhotoArea(int photoW, int photoH, int screen_w, int screen_h, Area area) {
        // The photo is assumed to fill the screen, centered and cropped. When the photo is
        // relatively wider, heights match and equal strips are hidden left and right. Otherwise
        // widths match and the strips are top and bottom.
        float screen_ratio = screen_w / (float) screen_h;
        float photo_ratio = photoW / (float) photoH;

        float scale;            /**< The scale between the screen photo and the photo (dp / px). */
        int hidden_area_x = 0;  /**< The width (dp) of the hidden screen area. */
        int hidden_area_y = 0;  /**< The height (dp) of the hidden screen area. */
        if (photo_ratio > screen_ratio) {
            // Example: a 4000x3000 photo on a 1000x1000 screen gives scale 3 and hidden_area_x =
            // (4000 - 3000) / 2 = 500. A screen x of 100 maps to 500 + 300 = 800.
            scale = photoH / (float) screen_h;
            hidden_area_x = Math.round((photoW - photoH * screen_ratio) / 2.0f);
        } else {
            scale = photoW / (float) screen_w;
            hidden_area_y = Math.round((photoH - photoW / screen_ratio) / 2.0f);
        }

        int recalc_left_top_x = Math.round(hidden_area_x + area.left_top_x * scale);
        int recalc_left_top_y = Math.round(hidden_area_y + area.left_top_y * scale);
        int recalc_width = Math.round(area.width * scale);
        int recalc_height = Math.round(area.height * scale);
        return new Area(recalc_left_top_x, recalc_left_top_y, recalc_width, recalc_height);
    }
}

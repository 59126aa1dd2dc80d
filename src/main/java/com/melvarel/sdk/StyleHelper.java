/*
 * Reads one attribute from a style resource as pixels or as a layout dimension, falling back to
 * the caller's default when reading fails.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Helper class used to retrieve information from the App Style.
 *
 */
class StyleHelper {
    public StyleHelper() {}

    int getDimensionInPixelFromStyle(Context context, int attr, int style, int defValue){
        int[] systemAttrs = {attr};
        TypedArray typedArray = context.obtainStyledAttributes(style, systemAttrs);
        int dimension = defValue;

        try{
            dimension = typedArray.getDimensionPixelSize(0, defValue);
        }catch (Exception e){
            SMLog.e("SM_SDK", "Could not retrieve style attributes", e);
        }

        // Recycling comes after the try block, so the array is released even when the read throws.
        typedArray.recycle();

        return dimension;
    }

    int getLayoutDimension(Context context, int attr, int style, int defValue){
        int[] systemAttrs = {attr};
        TypedArray typedArray = context.obtainStyledAttributes(style, systemAttrs);
        int dimension = defValue;

        try{
            // Unlike the pixel read, this can also return the MATCH_PARENT or WRAP_CONTENT
            // constants.
            dimension = typedArray.getLayoutDimension(0, defValue);
        }catch (Exception e){
            SMLog.e("SM_SDK", "Could not retrieve style attributes", e);
        }

        typedArray.recycle();

        return dimension;
    }
}

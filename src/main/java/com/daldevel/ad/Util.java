package com.daldevel.ad;

import android.content.Context;
import android.util.TypedValue;

public class Util {
    private Util() {
    }

    // XORs each value with the repeating key and builds a string from the results
    public static String xor(int[] s, int[] k) {
        StringBuffer ret = new StringBuffer();
        int n = k.length;
        for (int i = 0; i < s.length; i++) {
            char ch = (char) (s[i] ^ k[i % n]);
            ret.append(ch);
        }
        return ret.toString();
    }


    /**
     * Converts using the display density: 10 dp at density 2.0 gives 20 px.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

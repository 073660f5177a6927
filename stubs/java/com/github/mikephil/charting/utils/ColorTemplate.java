// Small stand-in for the MPAndroidChart 2.x library, written for this project: only the
// members the app calls. The colours are this project's own choice.
package com.github.mikephil.charting.utils;

/**
 * Ready-made colour lists (ARGB) for chart slices.
 */
public class ColorTemplate
{
    public static final int[] VORDIPLOM_COLORS = {
            0xFF8BC34A, 0xFFFFB74D, 0xFFE57373, 0xFF64B5F6, 0xFFBA68C8
    };
    public static final int[] JOYFUL_COLORS = {
            0xFFF06292, 0xFFFFD54F, 0xFF4DD0E1, 0xFFAED581, 0xFFFF8A65
    };
    public static final int[] COLORFUL_COLORS = {
            0xFFD32F2F, 0xFF1976D2, 0xFF388E3C, 0xFFFBC02D, 0xFF7B1FA2
    };
    public static final int[] LIBERTY_COLORS = {
            0xFF90A4AE, 0xFFB0BEC5, 0xFF80CBC4, 0xFFA1887F, 0xFFCFD8DC
    };
    public static final int[] PASTEL_COLORS = {
            0xFFB39DDB, 0xFF9FA8DA, 0xFFA5D6A7, 0xFFFFF59D, 0xFFFFCC80
    };

    private ColorTemplate()
    {
    }

    public static int getHoloBlue()
    {
        return 0xFF33B5E5;
    }
}

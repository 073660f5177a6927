// Small stand-in for the MPAndroidChart 2.x library, written for this project: only the
// members the app calls.
package com.github.mikephil.charting.data;

/**
 * One value of a chart, at position xIndex of the chart's labels.
 */
public class Entry
{
    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex)
    {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal()
    {
        return mVal;
    }

    public int getXIndex()
    {
        return mXIndex;
    }
}

// Small stand-in for the MPAndroidChart 2.x library, written for this project: only the
// members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a pie chart, the slice colours and the gap between slices.
 */
public class PieDataSet
{
    private final List<Entry> mEntries;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<Integer>();
    private float mSliceSpace;

    public PieDataSet(List<Entry> entries, String label)
    {
        mEntries = entries != null ? entries : new ArrayList<Entry>();
        mLabel = label;
        mColors.add(0xFF33B5E5);
    }

    /** Gap between slices in degrees. */
    public void setSliceSpace(float degrees)
    {
        mSliceSpace = Math.max(0f, degrees);
    }

    public float getSliceSpace()
    {
        return mSliceSpace;
    }

    /** Slice colours in order; slices beyond the list reuse it from the start. */
    public void setColors(List<Integer> colors)
    {
        mColors.clear();
        if (colors != null)
            mColors.addAll(colors);
        if (mColors.isEmpty())
            mColors.add(0xFF33B5E5);
    }

    public int getColor(int index)
    {
        return mColors.get(index % mColors.size());
    }

    public List<Entry> getEntries()
    {
        return mEntries;
    }

    public String getLabel()
    {
        return mLabel;
    }

    /** Sum of the values (negative ones count as zero). */
    public float getYValueSum()
    {
        float sum = 0f;
        for (Entry e : mEntries)
            sum += Math.max(0f, e.getVal());
        return sum;
    }
}

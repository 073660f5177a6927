// Small stand-in for the MPAndroidChart 2.x library, written for this project: only the
// members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart's slice labels (indexed by Entry.getXIndex) and its data set.
 */
public class PieData
{
    private final List<String> mXVals;
    private final PieDataSet mDataSet;

    public PieData(List<String> xVals, PieDataSet dataSet)
    {
        mXVals = xVals != null ? xVals : new ArrayList<String>();
        mDataSet = dataSet;
    }

    public List<String> getXVals()
    {
        return mXVals;
    }

    public PieDataSet getDataSet()
    {
        return mDataSet;
    }
}

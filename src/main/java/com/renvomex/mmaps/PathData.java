/*
 * Holds several point sequences packed into shared x and y arrays, with offsets marking where each
 * sequence starts. The arrays are kept as passed, not copied.
 */
package com.renvomex.mmaps;

class PathData 
{
    int totalSize;//total size of x and y vectors
    public String name;
    public int count;
    public int[] offsets;
    public int[] xValues;
    public int[] yValues;

    public PathData(int[] pointerByComponents,
            int[] totalWayPointsX,
            int[] totalWayPointsY,
            String name)
    {
        count = pointerByComponents.length;
        offsets = pointerByComponents;
        
        totalSize = totalWayPointsX.length;
                
        xValues = totalWayPointsX;
        yValues = totalWayPointsY;
        
        this.name = name;
    }

    public int getCount()
    {
        return count;
    }

    public int getSegmentLength(int i)
    {
        // The last sequence runs to the end of the arrays. Example: offsets {0, 3, 7} with 10
        // points give lengths 3, 4 and 3.
        if (i < count-1)
            return offsets[i+1] - offsets[i];
        else
            return totalSize - offsets[i];
    }

    

    /**
     * Returns a new two-element array, x then y, for point subIndex of sequence index.
     */
    public int[] getEntry(int index, int subIndex)
    {
        int array[] = new int[2];

        array[0] = xValues[offsets[index] + subIndex];
        array[1] = yValues[offsets[index] + subIndex];
        return array;
    }
}

package com.renvomex.mmaps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Names the street nearest to a point of the map. load reads the map's shape data, little-endian:
 * int streetCount, then for each street its name as readUTF reads it (big-endian length, UTF-8
 * bytes), int partCount, int pointCount, partCount ints giving the index of each part's first
 * point, and pointCount pairs of ints, longitude then latitude, in the units of the map corners.
 */
class PlaceLookup {

	private Vector streets = new Vector();

	public void load(byte[] data) throws IOException {
		LittleEndianDataInput in = new LittleEndianDataInput(new ByteArrayInputStream(data));
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			int[] offsets = new int[in.readInt()];
			int[] x = new int[in.readInt()];
			int[] y = new int[x.length];
			for (int k = 0; k < offsets.length; k++)
				offsets[k] = in.readInt();
			for (int k = 0; k < x.length; k++) {
				x[k] = in.readInt();
				y[k] = in.readInt();
			}
			streets.addElement(new PathData(offsets, x, y, name));
		}
		in.close();
	}

	/**
	 * coord is {longitude, latitude}. Returns the name of the street whose segment lies nearest to
	 * it, or "" when the map has no street.
	 */
	public String describe(int[] coord) {
		String nearest = "";
		double best = Double.MAX_VALUE;
		for (int i = 0; i < streets.size(); i++) {
			PathData path = (PathData) streets.elementAt(i);
			for (int part = 0; part < path.getCount(); part++) {
				// The first segment runs from the first point to itself, so a part of one point
				// counts as well.
				int[] a = path.getEntry(part, 0);
				for (int k = 0; k < path.getSegmentLength(part); k++) {
					int[] b = path.getEntry(part, k);
					double d = squaredDistance(coord, a, b);
					if (d < best) {
						best = d;
						nearest = path.name;
					}
					a = b;
				}
			}
		}
		return nearest;
	}

	private static double squaredDistance(int[] p, int[] a, int[] b) {
		double dx = b[0] - a[0];
		double dy = b[1] - a[1];
		double length = dx * dx + dy * dy;
		double t = 0;
		if (length > 0) {
			// Position of the foot of the perpendicular along a-b, kept on the segment.
			t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / length;
			if (t < 0)
				t = 0;
			else if (t > 1)
				t = 1;
		}
		double ex = a[0] + t * dx - p[0];
		double ey = a[1] + t * dy - p[1];
		return ex * ex + ey * ey;
	}
}

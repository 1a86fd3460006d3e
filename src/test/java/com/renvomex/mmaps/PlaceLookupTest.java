/*
 * Builds shape data in PlaceLookup's format and checks which street describe names for points near
 * the middle of a segment, near a second part, between two unjoined parts and near a part of one
 * point.
 */
package com.renvomex.mmaps;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PlaceLookupTest {

	/** One street in PlaceLookup's format: parts are lists of x,y pairs. */
	private static void street(DataOutputStream out, String name, int[]... parts) throws IOException {
		out.writeUTF(name);
		// Counts and coordinates are byte-reversed, so DataOutputStream's big-endian ints come out
		// little-endian as load reads them; writeUTF stays big-endian, as readUTF expects.
		out.writeInt(Integer.reverseBytes(parts.length));
		int points = 0;
		for (int[] part : parts)
			points += part.length / 2;
		out.writeInt(Integer.reverseBytes(points));
		// Offsets count points, not ints: two parts of two points each give 0 and 2.
		int start = 0;
		for (int[] part : parts) {
			out.writeInt(Integer.reverseBytes(start));
			start += part.length / 2;
		}
		for (int[] part : parts)
			for (int v : part)
				out.writeInt(Integer.reverseBytes(v));
	}

	@Test
	public void namesTheNearestStreetAcrossPartsAndSegments() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(Integer.reverseBytes(3));
		street(out, "Via Lunga", new int[] {0, 0, 100, 0});
		street(out, "Viale Rotto", new int[] {0, 50, 10, 50}, new int[] {90, 40, 100, 40});
		street(out, "Piazza Sola", new int[] {200, 200});
		PlaceLookup lookup = new PlaceLookup();
		lookup.load(bytes.toByteArray());

		assertEquals("inside a segment, far from its ends", "Via Lunga", lookup.describe(new int[] {50, 10}));
		assertEquals("the second part", "Viale Rotto", lookup.describe(new int[] {95, 35}));
		// Via Lunga is 900 away squared; a segment joining (10,50) to (90,40) would pass about 15
		// away, but the nearest points of Viale Rotto are 10,50 and 90,40, at 2000 and 1700.
		assertEquals("no segment joins two parts", "Via Lunga", lookup.describe(new int[] {50, 30}));
		assertEquals("a part of one point", "Piazza Sola", lookup.describe(new int[] {190, 190}));
		assertEquals("", new PlaceLookup().describe(new int[] {0, 0}));
	}
}

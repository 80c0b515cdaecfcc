/*
 * Checks that HostPointInfo survives a trip through JSON text, and how it decides two hosts are
 * the same. Different usernames differ even with equal nicknames, and a host with a username
 * differs from one without. Two hosts without usernames match on nickname.
 */
package com.tallanix.basictypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostPointInfoTest {

	@Test
	public void storedListReadsBackAsTheSameHosts() {
		HostPointInfo host = new HostPointInfo().setLatitude(39.9).setLongitude(116.4)
				.setNickname("Li").setUsername("li").setLocDesc("Beijing")
				.setLocationID("p1").setAvatarUrl("file:///a.png").setRate(4.5)
				.setSex(HostPointInfo.SEX_FEMALE);
		// Serializes to text and parses it back, so the values read come from parsed text and not
		// from the original object.
		String stored = HostPointInfo.toJSONArray(Arrays.asList(host)).toJSONString();

		List<HostPointInfo> back = HostPointInfo.fromJSONArray((JSONArray) JSONValue.parse(stored));

		assertEquals(1, back.size());
		HostPointInfo read = back.get(0);
		// A delta of 0 demands exact doubles: 39.9 written as decimal text must parse back to the
		// same double.
		assertEquals(39.9, read.getLatitude(), 0);
		assertEquals(116.4, read.getLongitude(), 0);
		assertEquals(4.5, read.getRate(), 0);
		assertEquals(HostPointInfo.SEX_FEMALE, read.getSex());
		// The description set with setLocDesc is read back through getAddress.
		assertEquals("Beijing", read.getAddress());
		assertTrue(HostPointInfo.isEqual(host, read));
		// Also checks that converting to a location list and back yields an object equal to the
		// one read.
		assertEquals(read, HostPointInfo.getHostPointInfo(HostPointInfo.toLocationList(back).get(0)));
	}

	@Test
	public void hostsAreTheSameByUsernameElseByTitle() {
		HostPointInfo a = new HostPointInfo().setUsername("a").setNickname("X");
		assertFalse(HostPointInfo.isEqual(a, new HostPointInfo().setUsername("b").setNickname("X")));
		assertFalse(HostPointInfo.isEqual(a, new HostPointInfo().setNickname("X")));
		assertTrue(HostPointInfo.isEqual(new HostPointInfo().setNickname("X"), new HostPointInfo().setNickname("X")));
	}
}

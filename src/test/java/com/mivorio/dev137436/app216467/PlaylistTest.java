/*
 * Checks Playlist's rules on a list of three items built by Expander: which current positions it
 * accepts, how next and previous behave at the ends under each repeat mode, and what shuffle may
 * draw.
 */
package com.mivorio.dev137436.app216467;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The three items have uris a, b, c and titles A, B, C, all of type ASSET.
	 */
	private static Playlist threeTracks() {
		Playlist.Expander expander = new Playlist.Expander("id", "title");
		return expander.expand(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
				new String[]{"ASSET", "ASSET", "ASSET"}).build();
	}

	@Test
	public void theCurrentIndexTakesOnlyValidPositions() {
		Playlist playlist = threeTracks();
		// A new list has no current item: the index is -1 and getCurrentItem is null.
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());

		// Position 3 is past the end of a three-item list, so the call is ignored and the index
		// stays -1.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		assertTrue(playlist.isCurrentIndex(2));
		assertEquals("c", playlist.getItemUri(2));
		assertNull(playlist.getItem(-1));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// From the last item, an AUTOMATIC next under the default repeat mode returns false, while
		// a MANUAL next wraps to index 0.
		assertFalse(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertTrue(playlist.next(Playlist.Trigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// Going back from index 0 wraps to the last index, 2.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK makes an AUTOMATIC next stay on index 2, but a MANUAL next still advances and
		// wraps to 0.
		assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.Trigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleNeverRepeatsTheCurrentTrack() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		for (int i = 0; i < 50; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
			assertNotEquals(before, playlist.getCurrentIndex());
		}

		// Without a current track every item can be drawn.
		java.util.Set<Integer> drawn = new java.util.HashSet<>();
		for (int i = 0; i < 100; i++) {
			// Resetting the index to -1 before each draw leaves all three items open to it; over
			// 100 draws all of them are expected to appear.
			playlist.setCurrentIndex(-1);
			assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
			drawn.add(playlist.getCurrentIndex());
		}
		assertEquals(3, drawn.size());
	}
}

/*
 * Round-trips the three photo path lists through a JSON string. It then checks that every failed
 * or incomplete restore gives back an empty keeper, with no exception.
 */
package ru.zenrenix.taxophone.provider.media_content_provider.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoListKeeperTest {

    @Test
    public void keptPhotosComeBackFromTheirString() {
        String json = PhotoListKeeper.toJsonString(new PhotoListKeeper(
                List.of("/a.jpg", "/b.jpg"), List.of("/a.jpg"), List.of("/b.jpg")));

        PhotoListKeeper keeper = PhotoListKeeper.fromJsonString(json);

        assertFalse(keeper.isEmpty());
        // Each list keeps its order through the round trip and comes back separately, not merged
        // with the others.
        assertEquals(List.of("/a.jpg", "/b.jpg"), keeper.getSelected());
        assertEquals(List.of("/a.jpg"), keeper.getSend());
        assertEquals(List.of("/b.jpg"), keeper.getAdded());
    }

    @Test
    public void nothingSavedOrABrokenStringRestoresNoPhotos() {
        assertTrue(PhotoListKeeper.fromJsonString(null).isEmpty());
        assertTrue(PhotoListKeeper.fromJsonString("{not json").isEmpty());
        // Only the send list is set here, yet the restored keeper is empty. A keeper with no
        // selected list counts as empty even when it has paths to send.
        assertTrue(PhotoListKeeper.fromJsonString(
                PhotoListKeeper.toJsonString(new PhotoListKeeper(null, List.of("/a.jpg"), null))).isEmpty());
    }
}

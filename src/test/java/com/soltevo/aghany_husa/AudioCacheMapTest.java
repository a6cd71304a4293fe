/*
 * Plain JUnit tests of AudioCacheMap, built with a null argument and no Robolectric runner. They
 * cover merging another map's records, the statusListener calls that state changes make, and how
 * cache file paths are made from URLs under the static directory and found again.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.aghany_husa.CacheItem.CacheState;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheMapTest {

    @Test
    public void aMergedMapsRecordsWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("a", CacheState.QUEUED);
        map.setState("b", CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("b", CacheState.DOWNLOADED);
        other.setState("c", CacheState.ERROR);
        // A key in both maps takes the other map's record (b becomes DOWNLOADED), keys only here
        // stay (a) and keys only there are added (c).
        map.mergeFrom(other);
        assertEquals(CacheState.QUEUED, map.getState("a"));
        assertEquals(CacheState.DOWNLOADED, map.getState("b"));
        assertEquals(CacheState.ERROR, map.getState("c"));
    }

    @Test
    public void changesMakeTheRecordAndAreTold() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        // Each call logs "key status", so the list shows how many changes were told and with which
        // state.
        map.statusListener = (key, status) -> told.add(key + " " + status);
        // An unknown key reports NONE rather than failing.
        assertEquals(CacheState.NONE, map.getState("a"));
        assertFalse(map.isDownloaded("a"));
        map.setState("a", CacheState.QUEUED);
        // As asserted, isDownloaded is already true for a QUEUED record, while isCached turns true
        // only after setDownloaded.
        assertTrue(map.isDownloaded("a"));
        assertFalse(map.isCached("a"));
        map.setDownloaded("a", true);
        assertTrue(map.isCached("a"));
        map.setProgress("a", 0);
        // setState, setDownloaded and setProgress each notify once, and the state told stays
        // QUEUED throughout.
        assertEquals(Arrays.asList("a QUEUED", "a QUEUED", "a QUEUED"), told);
    }

    @Test
    public void copiesLieInTheCacheDirectory() {
        // directory is static, so it has to be set before newPath builds paths from it.
        AudioCacheMap.directory = new File("/cache/audio").getAbsolutePath();
        AudioCacheMap map = new AudioCacheMap(null);
        String key = "http://host/ep1/track.mp3?id=1";
        String path = map.newPath(key);
        assertEquals(AudioCacheMap.directory, new File(path).getParent());
        // The path ends in "_" and the URL's last path segment with the query dropped:
        // "…/ep1/track.mp3?id=1" gives "…_track.mp3".
        assertTrue(path.endsWith("_track.mp3"));
        // Two URLs ending in the same file name still get different paths.
        assertNotEquals(path, map.newPath("http://host/ep2/track.mp3"));
        map.setPath(key, path);
        assertEquals(path, map.getPath(key));
        // getPath finds the record by the item's fileName as well as by its URL.
        assertEquals(path, map.getPath(map.getItem(key).fileName));
        // A key with no record yields an empty path rather than null.
        assertEquals("", map.getPath("http://host/other.mp3"));
    }
}

/*
 * Merges time stamps and metadata into one insertion-ordered map, time stamps first.
 */
package solrafen.clouds.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata stored with an object.
 */
public class StorageMetaData {

    private StorageMetaData() {
    }

    /**
     * @return a new map holding the time stamps, then the metadata; either may be null.
     */
    public static Map<String, Object> toMetaData(Map<String, Long> pTimeStamps, Map<String, Object> pMetaData) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (pTimeStamps != null) {
            result.putAll(pTimeStamps);
        }
        if (pMetaData != null) {
            // Added last, so a metadata key equal to a time-stamp key wins: {mtime=5} with
            // {mtime=x} gives mtime=x.
            result.putAll(pMetaData);
        }
        return result;
    }
}

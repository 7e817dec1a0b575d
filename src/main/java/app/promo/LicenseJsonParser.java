/*
 * Reads a JSON object from a stream and combines, by bitwise OR, the featuresGranted numbers of
 * every object in its items array into one long. Top-level keys other than items, and item keys
 * other than featuresGranted, are skipped. A missing items key or an empty array yields 0.
 */
package app.promo;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseJsonParser {

    public long readFeatureBits(InputStream in) throws IOException {
        long result = 0;

        JsonReader reader = new JsonReader(new InputStreamReader(in));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("items".equals(name)) {
                // If items appears more than once, only the last array counts, because result is
                // replaced here rather than combined.
                result = readItems(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    private long readItems(JsonReader reader) throws IOException {
        long result = 0;
        reader.beginArray();
        while (reader.hasNext()) {
            // Items are OR-ed, so [{"featuresGranted":1},{"featuresGranted":2}] gives 3. An item
            // without the key adds 0.
            result |= readItemFeatures(reader);
        }
        reader.endArray();
        return result;
    }

    private long readItemFeatures(JsonReader reader) throws IOException {
        long result = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("featuresGranted".equals(name)) {
                result = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

}

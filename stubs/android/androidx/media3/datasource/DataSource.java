/*
 * Stand-in for androidx.media3.datasource.DataSource (Media3, which no registry here serves). It is
 * Java, as in Media3, because the player code overrides getUri() and getResponseHeaders() and reads
 * them back as the properties uri and responseHeaders.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    void addTransferListener(TransferListener transferListener);

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}

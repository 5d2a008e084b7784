/*
 * Wraps the snapshot REST calls for one volume, keyed by volume uuid, on top of a shared
 * ApiAccessor that builds URLs, sends GET, POST and DELETE requests and supplies the Gson used
 * here. Listing and name lookup both parse the JSON body into NetAppListDto. Deletion first looks
 * the snapshot up by name, because the delete URL needs the snapshot's uuid.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppCreateSnapshotCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppListDto;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class NetAppSnapshotApiAccessor {
    private final ApiAccessor apiAccessor;
    private final Gson gson;

    public NetAppSnapshotApiAccessor(ApiAccessor apiAccessor) {
        this.apiAccessor = apiAccessor;
        // Parsing uses the accessor's Gson, so responses are read with the same settings the
        // accessor uses.
        this.gson = apiAccessor.getGson();
    }

    public List<NetAppDto> getSnapshots(final String volumeUuid) throws IOException, NetAppApiException {
        URL url = apiAccessor.buildUrl("/storage/volumes/" + volumeUuid + "/snapshots");
        NetAppResponse response = apiAccessor.get(url);
        NetAppListDto dto = gson.fromJson(response.getJsonOutput(), NetAppListDto.class);
        // Gson returns null for an empty body, so that case gives an empty list instead of null.
        return dto != null ? dto.getRecords() : Collections.emptyList();
    }

    public void createSnapshot (final String volumeUuid, final NetAppCreateSnapshotCommand command) throws IOException, NetAppApiException {
        URL url = apiAccessor.buildUrl("/storage/volumes/" + volumeUuid + "/snapshots");
        byte[] body = apiAccessor.createRequestBodyAsBytes(command);
        apiAccessor.post(url, body);
    }

    /**
     * If no snapshot matches the name, or the match has no uuid, no request is sent and the call
     * returns without error.
     */
    public void deleteSnapshot (final String volumeUuid, final String snapshotName) throws IOException, NetAppApiException {
        final NetAppDto snapshot = getSnapshotByName(volumeUuid, snapshotName);

        if (snapshot != null && snapshot.getUuid() != null) {
            URL url = apiAccessor.buildUrl("/storage/volumes/" + volumeUuid + "/snapshots/" + snapshot.getUuid());
            apiAccessor.delete(url);
        }
    }

    public NetAppDto getSnapshotByName (final String volumeUuid, final String snapshotName) throws NetAppApiException, IOException {
        URL url = apiAccessor.buildUrl("/storage/volumes/" + volumeUuid + "/snapshots?name=" + snapshotName);
        NetAppResponse response = apiAccessor.get(url);
        NetAppListDto dto = gson.fromJson(response.getJsonOutput(), NetAppListDto.class);
        // Only the first matching record is returned, and null when the body is empty or lists no
        // records.
        return dto != null && !dto.getRecords().isEmpty() ? dto.getRecords().get(0) : null;
    }
}

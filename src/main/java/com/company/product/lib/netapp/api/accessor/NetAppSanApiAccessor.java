/*
 * Creates and deletes SAN LUN maps. Both public methods first read the LUN's existing maps and use
 * only the first record. createLunMap copies that map's SVM and initiator group onto a new map for
 * the LUN the caller names. deleteLunMap removes the map keyed by the LUN uuid and that initiator
 * group's uuid.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppCreateLunMap;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunMapDto;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NetAppSanApiAccessor {

    private final ApiAccessor apiAccessor;
    private final Gson gson;

    public NetAppSanApiAccessor(final ApiAccessor apiAccessor) {
        this.apiAccessor = apiAccessor;
        this.gson = apiAccessor.getGson();
    }

    public void createLunMap(String sourceLunUuid, String targetLunName) throws NetAppApiException, IOException {
        final NetAppLunMapDto sourceLunMap = getExistingLunMap(sourceLunUuid);

        if (sourceLunMap == null) {
            // The 404 status is set here rather than received from the server, and the error
            // details are null.
            throw new NetAppApiException(HttpURLConnection.HTTP_NOT_FOUND,"Source lun map not found",null);
        }

        // Setters return the object, so the command is built in one chain; the target LUN is
        // identified by name only.
        final NetAppCreateLunMap command = new NetAppCreateLunMap()
                .setSvm(sourceLunMap.getSvm())
                .setIgroup(sourceLunMap.getInitiatorGroup())
                .setLun(new NetAppDto().setName(targetLunName));

        final URL url = apiAccessor.buildUrl("/protocols/san/lun-maps");
        final byte[] body = apiAccessor.createRequestBodyAsBytes(command);
        apiAccessor.post(url, body);
    }

    public void deleteLunMap(final String lunUuid) throws NetAppApiException, IOException {
        final NetAppLunMapDto lunMap = getExistingLunMap(lunUuid);
        // No map means nothing to remove, so the call returns without error and deleteLun goes on
        // to the LUN delete.
        if (lunMap != null) {
            final URL url = apiAccessor.buildUrl("/protocols/san/lun-maps/" + lunUuid + "/" + lunMap.getInitiatorGroup().getUuid());
            apiAccessor.delete(url);
        }
    }

    /**
     * Returns the first map record for the LUN, or null when the body is empty or lists none.
     */
    private NetAppLunMapDto getExistingLunMap(final String lunUuid) throws NetAppApiException, IOException {
        final URL url = apiAccessor.buildUrl("/protocols/san/lun-maps/" + lunUuid);
        final NetAppResponse response = apiAccessor.get(url);
        final JsonObject jsonObject = gson.fromJson(response.getJsonOutput(), JsonObject.class);
        if (jsonObject != null) {
            // getAsJsonArray gives null when "records" is absent, and Gson then returns null for
            // it.
            final List<NetAppLunMapDto> records = gson.fromJson(jsonObject.getAsJsonArray("records"), new TypeToken<List<NetAppLunMapDto>>(){}.getType());
            if (records != null && !records.isEmpty()) {
                return records.get(0);
            }
        }
        return null;
    }
}

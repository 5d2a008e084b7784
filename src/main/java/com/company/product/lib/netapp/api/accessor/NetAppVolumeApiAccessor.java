/*
 * Reads volume data through a shared ApiAccessor and its Gson. getVolumeIdByName resolves a name
 * to a uuid through a filtered list call. getVolumes lists all volumes and then fetches each one
 * again by uuid, so N volumes cost N+1 GET requests. It does this because list records are parsed
 * only as uuid-and-name references.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppListDto;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetAppVolumeApiAccessor {

    private final ApiAccessor apiAccessor;
    private final Gson gson;

    public NetAppVolumeApiAccessor(ApiAccessor apiAccessor) {
        this.apiAccessor = apiAccessor;
        this.gson = apiAccessor.getGson();
    }

    public String getVolumeIdByName(String volumeName) throws IOException, NetAppApiException {
        URL url = apiAccessor.buildUrl("/storage/volumes?name=" + volumeName);
        NetAppResponse response = apiAccessor.get(url);
        NetAppListDto dto = gson.fromJson(response.getJsonOutput(), NetAppListDto.class);
        // Takes the uuid of the first match, and gives null when the body is empty or has no
        // records.
        return dto != null && !dto.getRecords().isEmpty() ? dto.getRecords().get(0).getUuid() : null;
    }

    public List<NetAppVolumeDto> getVolumes() throws IOException, NetAppApiException {
        List<NetAppVolumeDto> volumes = new ArrayList<>();
        URL url = apiAccessor.buildUrl("/storage/volumes");
        NetAppResponse apiResponse = apiAccessor.get(url);
        NetAppListDto dto = gson.fromJson(apiResponse.getJsonOutput(), NetAppListDto.class);
        if (dto != null) {
            for (NetAppDto volumeDto : dto.getRecords()) {
                // The list record carries only uuid and name, while the detail call fills state
                // and snapshot count.
                final NetAppVolumeDto volume = getVolume(volumeDto.getUuid());
                // A volume whose detail body parses to null, for example an empty body, is left
                // out of the result.
                if (volume != null) {
                    volumes.add(volume);
                }
            }
        }
        return volumes;
    }

    public NetAppVolumeDto getVolume(final String volumeUuid) throws IOException, NetAppApiException {
        URL url = apiAccessor.buildUrl("/storage/volumes/" + volumeUuid);
        NetAppResponse response = apiAccessor.get(url);
        return gson.fromJson(response.getJsonOutput(), NetAppVolumeDto.class);
    }
}

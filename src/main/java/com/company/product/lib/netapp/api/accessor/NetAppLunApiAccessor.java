/*
 * Reads, clones and deletes LUNs through the shared ApiAccessor. Records from the list and name
 * queries are each fetched again by uuid, so the results carry full detail. Clone posts a command
 * built by the caller, and delete addresses a LUN by uuid. Server errors surface as
 * NetAppApiException thrown by ApiAccessor.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppCloneLunCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppListDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetAppLunApiAccessor {

    private final ApiAccessor apiAccessor;
    private final Gson gson;

    public NetAppLunApiAccessor(final ApiAccessor apiAccessor) {
        this.apiAccessor = apiAccessor;
        this.gson = apiAccessor.getGson();
    }

    public List<NetAppLunDto> getLuns() throws IOException, NetAppApiException {
        final List<NetAppLunDto> luns = new ArrayList<>();
        final URL url = apiAccessor.buildUrl( "/storage/luns");
        final NetAppResponse response = apiAccessor.get(url);
        // Gson yields null for an empty body, which leaves the list empty.
        final NetAppListDto dto = gson.fromJson(response.getJsonOutput(), NetAppListDto.class);
        if(dto != null){
            for(NetAppDto lunDto : dto.getRecords()){
                // A null detail, from an empty detail body, is skipped rather than added.
                final NetAppLunDto lun = getLun(lunDto.getUuid());
                if(lun != null){
                    luns.add(lun);
                }
            }
        }
        return luns;
    }

    public NetAppLunDto getLun(final String lunUuid) throws IOException, NetAppApiException {
        final URL url = apiAccessor.buildUrl("/storage/luns/" + lunUuid);
        final NetAppResponse response = apiAccessor.get(url);
        // Null when the response body is empty.
        return gson.fromJson(response.getJsonOutput(), NetAppLunDto.class);
    }

    public NetAppLunDto getLunByName(final String lunName) throws IOException, NetAppApiException {
        // The first matching record whose detail is non-null is returned; records after it are not
        // fetched.
        final URL url = apiAccessor.buildUrl("/storage/luns?name=" + lunName);
        final NetAppResponse response = apiAccessor.get(url);
        final NetAppListDto dto = gson.fromJson(response.getJsonOutput(), NetAppListDto.class);
        if(dto != null){
            for(NetAppDto lunDto : dto.getRecords()){
                final NetAppLunDto lun = getLun(lunDto.getUuid());
                if(lun != null){
                    return lun;
                }
            }
        }
        return null;
    }
    
    public void deleteLun(final String lunUuid) throws IOException, NetAppApiException {
        final URL url  = apiAccessor.buildUrl( "/storage/luns/" + lunUuid);
        // The response is discarded; an error status with a body throws before this returns.
        apiAccessor.delete(url);
    }

    public void cloneLun(final NetAppCloneLunCommand command) throws IOException, NetAppApiException {
        final URL url  = apiAccessor.buildUrl( "/storage/luns");
        // Serialized with ApiAccessor's Jackson mapper rather than Gson.
        final byte[] body = apiAccessor.createRequestBodyAsBytes(command);
        apiAccessor.post(url, body);
    }
}

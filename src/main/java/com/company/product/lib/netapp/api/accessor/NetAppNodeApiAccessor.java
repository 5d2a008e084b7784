/*
 * Lists the cluster's nodes with full detail: one GET for the node list, then one GET per listed
 * uuid, collecting the parsed details in list order. An empty list body gives an empty result, and
 * a node whose detail body is empty is left out.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppListDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetAppNodeApiAccessor {

    private final ApiAccessor apiAccessor;
    private final Gson gson;

    public NetAppNodeApiAccessor(final ApiAccessor apiAccessor) {
        this.apiAccessor = apiAccessor;
        this.gson = apiAccessor.getGson();
    }

    public List<NetAppNodeDto> getNodes() throws IOException, NetAppApiException {
        final List<NetAppNodeDto> nodes = new ArrayList<>();
        final URL url = apiAccessor.buildUrl( "/cluster/nodes");
        final NetAppResponse response = apiAccessor.get(url);
        final NetAppListDto dto = gson.fromJson(response.getJsonOutput(), NetAppListDto.class);
        if(dto != null){
            for(NetAppDto nodeDto : dto.getRecords()){
                // A failing detail request throws, and the nodes collected so far are lost.
                final NetAppNodeDto node = getNode(nodeDto.getUuid());
                if(node != null){
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /**
     * Returns null for an empty body, which getNodes skips.
     */
    private NetAppNodeDto getNode(final String nodeUuid) throws IOException, NetAppApiException {
        final URL url = apiAccessor.buildUrl("/cluster/nodes/" + nodeUuid);
        final NetAppResponse response = apiAccessor.get(url);
        return gson.fromJson(response.getJsonOutput(), NetAppNodeDto.class);
    }
}

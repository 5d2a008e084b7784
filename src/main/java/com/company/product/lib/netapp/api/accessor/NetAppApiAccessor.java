/*
 * Gives callers one entry point to a storage cluster. The constructor builds a single ApiAccessor
 * from the server settings and hands it to six resource accessors, so all share one base URL,
 * credential, Gson and timeout setting. Each public method forwards to one of them, except
 * deleteLun, which calls two in order. Instances keep no other state, and each call makes fresh
 * HTTP requests.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppCloneLunCommand;
import com.company.product.lib.netapp.dto.NetAppCreateSnapshotCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppServerDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;

import java.io.IOException;
import java.util.List;

import lombok.ToString;

/**
 * No member is marked for inclusion, so toString prints only the class name and no server details.
 */
@ToString(onlyExplicitlyIncluded = true)
public class NetAppApiAccessor {
    
    private final NetAppNodeApiAccessor netAppNodeApiAccessor;
    private final NetAppVolumeApiAccessor volumeApiAccessor;
    private final NetAppSnapshotApiAccessor snapshotApiAccessor;
    private final NetAppLunApiAccessor lunApiAccessor;
    private final NetAppAccountApiAccessor accountApiAccessor;
    private final NetAppSanApiAccessor sanApiAccessor;

    public NetAppApiAccessor(final NetAppServerDto serverDto) {
        // Building the facade opens no connection; the first request happens on the first method
        // call.
        ApiAccessor apiAccessor = new ApiAccessor(serverDto);
        
        this.netAppNodeApiAccessor = new NetAppNodeApiAccessor(apiAccessor);
        this.volumeApiAccessor = new NetAppVolumeApiAccessor(apiAccessor);
        this.snapshotApiAccessor = new NetAppSnapshotApiAccessor(apiAccessor);
        this.lunApiAccessor = new NetAppLunApiAccessor(apiAccessor);
        this.accountApiAccessor = new NetAppAccountApiAccessor(apiAccessor);
        this.sanApiAccessor = new NetAppSanApiAccessor(apiAccessor);
    }


    /**
     * Costs one list request plus one request per node, since each node's detail is fetched
     * separately.
     */
    public List<NetAppNodeDto> getNodes() throws IOException, NetAppApiException {
        return netAppNodeApiAccessor.getNodes();
    }

    public String getVolumeIdByName(final String volumeName) throws IOException, NetAppApiException {
        return volumeApiAccessor.getVolumeIdByName(volumeName);
    }
    
    public List<NetAppVolumeDto> getVolumes() throws IOException, NetAppApiException {
        return volumeApiAccessor.getVolumes();
    }

    public List<NetAppDto> getSnapshots(final String volumeId) throws IOException, NetAppApiException {
        return snapshotApiAccessor.getSnapshots(volumeId);
    }

    public void createSnapshot(final String volumeId, final NetAppCreateSnapshotCommand command) throws IOException, NetAppApiException {
        snapshotApiAccessor.createSnapshot(volumeId, command);
    }

    public void deleteSnapshot(final String volumeId, final String snapshotName) throws IOException, NetAppApiException {
        snapshotApiAccessor.deleteSnapshot(volumeId, snapshotName);
    }

    public NetAppDto getSnapshotByName(String volumeUuid, String snapshotName) throws NetAppApiException, IOException {
        return snapshotApiAccessor.getSnapshotByName(volumeUuid, snapshotName);
    }

    
    /**
     * lunUuid goes into the URL path; the result is null when the response body is empty.
     */
    public NetAppLunDto getLunById(final String lunUuid) throws IOException, NetAppApiException {
        return lunApiAccessor.getLun(lunUuid);
    }
    
    /**
     * Returns the first matching LUN with its full detail, or null when none matches.
     */
    public NetAppLunDto getLunByName(final String lunName) throws IOException, NetAppApiException {
        return lunApiAccessor.getLunByName(lunName);
    }
    
    /**
     * One detail request per LUN follows the list query; a failing detail request aborts the whole
     * list.
     */
    public List<NetAppLunDto> getLuns() throws IOException, NetAppApiException {
        return lunApiAccessor.getLuns();
    }
    
    /**
     * Posts the command to the LUN collection and returns nothing; the server's reply body is
     * discarded.
     */
    public void cloneLunWithSnapshot(final NetAppCloneLunCommand command) throws IOException, NetAppApiException {
        lunApiAccessor.cloneLun(command);
    }

    /**
     * The LUN's map is removed first, and only when that succeeds is the LUN deleted; a LUN with
     * no map goes straight to the delete.
     */
    public void deleteLun(final String lunUuid) throws IOException, NetAppApiException {
        sanApiAccessor.deleteLunMap(lunUuid);
        lunApiAccessor.deleteLun(lunUuid);
    }

    public NetAppAccountDto getAccountByName(final String accountName) throws IOException, NetAppApiException {
        return accountApiAccessor.getAccountByName(accountName);
    }

    /**
     * The new map reuses the SVM and initiator group of the source LUN's map and names the target
     * LUN; it fails with a 404 NetAppApiException when the source has no map.
     */
    public void createLunMap(final String sourceLunUuid, final String targetLunName) throws IOException, NetAppApiException {
        sanApiAccessor.createLunMap(sourceLunUuid, targetLunName);
    }
}

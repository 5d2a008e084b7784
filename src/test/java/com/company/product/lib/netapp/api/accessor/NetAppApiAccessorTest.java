/*
 * Tests call NetAppApiAccessor and check its results against the stub's seed data, which the stub
 * lists in stored order. igroupsOf alone reads a LUN's maps as raw JSON through ApiAccessor.
 * Because stopStub ends each stub, nothing a test creates or deletes reaches the next one. The
 * HTTPS test replaces the stub with an HTTPS one and sets JVM-wide trust store properties, which
 * it clears before it ends.
 */
package com.company.product.lib.netapp.api.accessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppCloneLunCommand;
import com.company.product.lib.netapp.dto.NetAppCreateSnapshotCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppLunMapDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppServerDto;
import com.company.product.lib.netapp.dto.NetAppServerDto.PROTOCOL_TYPE;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ontap.OntapStub;

/** Runs the library's jobs against the ONTAP stand-in in stubs/, started afresh from stubs/ontap.json for each test. */
class NetAppApiAccessorTest {

    /**
     * Must match the user and password in the seed data: the stub compares the whole Basic
     * Authorization header and answers 401 to any other pair.
     */
    private static final String USER = "admin";
    private static final String PASSWORD = "stub-secret";

    private OntapStub stub;
    private NetAppApiAccessor netApp;

    @BeforeEach
    void startStub() throws Exception {
        // Port 0 lets the system pick a free port and false serves plain HTTP; the stub must exist
        // before server() runs, since that reads its port.
        stub = new OntapStub(0, false);
        netApp = new NetAppApiAccessor(server(PASSWORD));
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    private NetAppServerDto server(final String password) {
        return new NetAppServerDto("localhost", USER, password, PROTOCOL_TYPE.HTTP, stub.getPort());
    }

    /** The igroups that the LUN is mapped to, read through the library's ApiAccessor. */
    private List<String> igroupsOf(final String lunUuid) throws Exception {
        // The stub answers 404 here if the LUN doesn't exist and empty records if it has no map,
        // so an unmapped LUN gives an empty list.
        final ApiAccessor api = new ApiAccessor(server(PASSWORD));
        final JsonObject answer = api.getGson().fromJson(
                api.get(api.buildUrl("/protocols/san/lun-maps/" + lunUuid)).getJsonOutput(), JsonObject.class);
        // The anonymous TypeToken subclass keeps the element type List<NetAppLunMapDto>, which
        // erasure would drop from a class literal; each record holds svm, lun and igroup, and only
        // igroup's name is kept.
        final List<NetAppLunMapDto> maps = api.getGson().fromJson(answer.get("records"), new TypeToken<List<NetAppLunMapDto>>(){}.getType());
        return maps.stream().map(map -> map.getInitiatorGroup().getName()).collect(Collectors.toList());
    }

    @Test
    void httpsTrustsOnlyTheTrustStoreAndTheHostNameThatTheCertificateNames() throws Exception {
        // Swaps the HTTP stub from startStub for an HTTPS one on a new free port, and assigning it
        // to the field lets stopStub stop this one; netApp still points at the stopped port and
        // goes unused here.
        stub.stop();
        stub = new OntapStub(0, true);
        final NetAppServerDto localhost = new NetAppServerDto("localhost", USER, PASSWORD, PROTOCOL_TYPE.HTTPS, stub.getPort());
        final NetAppServerDto loopbackIp = new NetAppServerDto("127.0.0.1", USER, PASSWORD, PROTOCOL_TYPE.HTTPS, stub.getPort());

        // the JVM's own trust store doesn't hold the stand-in's self-signed certificate
        assertThrows(SSLHandshakeException.class, () -> new NetAppApiAccessor(localhost).getNodes());
        // The trust store is the same PKCS12 file the stub takes its key and self-signed
        // certificate from, opened with the stub's keystore password.
        System.setProperty("javax.net.ssl.trustStore", "stubs/ontap.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "ontap-stub");
        try {
            assertEquals(2, new NetAppApiAccessor(localhost).getNodes().size());
            // the certificate names localhost, not 127.0.0.1
            assertThrows(IOException.class, () -> new NetAppApiAccessor(loopbackIp).getNodes());
        } finally {
            // Cleared in finally, so a failed assertion doesn't leave the trust store set for
            // later tests in the same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void getNodesGivesEveryNodeWithModelAndVersion() throws Exception {
        final List<NetAppNodeDto> nodes = netApp.getNodes();

        assertEquals(List.of("cluster1-01", "cluster1-02"), nodes.stream().map(NetAppDto::getName).collect(Collectors.toList()));
        final NetAppNodeDto node = nodes.get(0);
        assertEquals("5b8e4a2c-1f0d-11ee-9c1a-00a098d5e7a1", node.getUuid());
        assertEquals("AFF-A250", node.getModel());
        assertTrue(node.getVersion().getFull().startsWith("NetApp Release 9.13.1"));
        assertEquals(List.of(9, 13, 1), List.of(node.getVersion().getGeneration(), node.getVersion().getMajor(), node.getVersion().getMinor()));
    }

    @Test
    void getVolumesAndVolumeIdByName() throws Exception {
        // The stub's volume list holds only uuid and name, so state and snapshot count come from
        // its per-volume answer, where snapshot_count is the current length of the stored
        // snapshots array.
        final List<NetAppVolumeDto> volumes = netApp.getVolumes();

        assertEquals(2, volumes.size());
        final NetAppVolumeDto vol1 = volumes.get(0);
        assertEquals("vol1", vol1.getName());
        assertEquals("online", vol1.getState());
        assertEquals(1, vol1.getSnapshotCount());
        assertEquals(0, volumes.get(1).getSnapshotCount());
        assertEquals(volumes.get(1).getUuid(), netApp.getVolumeIdByName("vol2"));
    }

    @Test
    void createsFindsAndDeletesASnapshot() throws Exception {
        final String volumeUuid = netApp.getVolumeIdByName("vol1");

        netApp.createSnapshot(volumeUuid, new NetAppCreateSnapshotCommand().setName("before-upgrade"));

        final NetAppDto snapshot = netApp.getSnapshotByName(volumeUuid, "before-upgrade");
        assertNotNull(snapshot.getUuid());
        // One seeded snapshot plus the new one makes 2, and the volume's snapshot_count is counted
        // from the same array, so it reads 2 as well.
        assertEquals(2, netApp.getSnapshots(volumeUuid).size());
        assertEquals(2, netApp.getVolumes().get(0).getSnapshotCount());

        // The stub's DELETE path takes a snapshot uuid, so deleting by name needs the name
        // resolved to a uuid first.
        netApp.deleteSnapshot(volumeUuid, "before-upgrade");

        assertNull(netApp.getSnapshotByName(volumeUuid, "before-upgrade"));
        assertEquals(List.of("daily.2026-12-10_0010"),
                netApp.getSnapshots(volumeUuid).stream().map(NetAppDto::getName).collect(Collectors.toList()));
    }

    @Test
    void deleteSnapshotOfAMissingNameLeavesTheSnapshots() throws Exception {
        final String volumeUuid = netApp.getVolumeIdByName("vol1");

        // The stub answers 404 to deleting a uuid it doesn't hold, so this passes only if
        // deleteSnapshot returns without error and removes nothing when no snapshot has the name.
        netApp.deleteSnapshot(volumeUuid, "no-such-snapshot");

        assertEquals(1, netApp.getSnapshots(volumeUuid).size());
    }

    @Test
    void getLunsAndLunByIdAndByName() throws Exception {
        final List<NetAppLunDto> luns = netApp.getLuns();

        assertEquals(List.of("/vol/vol1/lun1", "/vol/vol1/lun2"), luns.stream().map(NetAppDto::getName).collect(Collectors.toList()));
        final NetAppLunDto lun = netApp.getLunByName("/vol/vol1/lun2");
        assertEquals(luns.get(1).getUuid(), lun.getUuid());
        assertEquals("wCVt1]IlvQWw", lun.getSerialNumber());
        assertEquals("svm1", lun.getSvm().getName());
        assertEquals("/vol/vol1/lun1", netApp.getLunById(luns.get(0).getUuid()).getName());
    }

    @Test
    void clonesALunFromASnapshot() throws Exception {
        final NetAppLunDto source = netApp.getLunByName("/vol/vol1/lun1");

        // The source is a path into a snapshot, /vol/<volume>/.snapshot/<snapshot>/<lun>; the stub
        // answers 404 unless vol1, that snapshot on vol1 and /vol/vol1/lun1 all exist.
        netApp.cloneLunWithSnapshot(new NetAppCloneLunCommand("/vol/vol1/lun1_clone", source.getSvm().getUuid(),
                "/vol/vol1/.snapshot/daily.2026-12-10_0010/lun1"));

        final NetAppLunDto clone = netApp.getLunByName("/vol/vol1/lun1_clone");
        // The stub gives each clone a random uuid, a random 12-character serial number and the svm
        // named in the command, which here is the source's.
        assertNotEquals(source.getUuid(), clone.getUuid());
        assertNotEquals(source.getSerialNumber(), clone.getSerialNumber());
        assertEquals(source.getSvm().getUuid(), clone.getSvm().getUuid());
        assertEquals(3, netApp.getLuns().size());
    }

    @Test
    void createLunMapMapsTheTargetToTheSourcesIgroup() throws Exception {
        final NetAppLunDto target = netApp.getLunByName("/vol/vol1/lun2");

        // Takes the source LUN's uuid and the target's name, so lun2 ends up in the same igroup as
        // lun1; lun2 starts with no map.
        netApp.createLunMap(netApp.getLunByName("/vol/vol1/lun1").getUuid(), "/vol/vol1/lun2");

        assertEquals(List.of("esx-hosts"), igroupsOf(target.getUuid()));
    }

    @Test
    void createLunMapFromAnUnmappedLunIsNotFound() throws Exception {
        final String unmapped = netApp.getLunByName("/vol/vol1/lun2").getUuid();

        final NetAppApiException e = assertThrows(NetAppApiException.class, () -> netApp.createLunMap(unmapped, "/vol/vol1/lun1"));

        // The stub never sends this text: it answers an unmapped LUN's maps with 200 and empty
        // records, so the 404 and this message come from the library's own check.
        assertEquals(404, e.getHttpResponseCode());
        assertEquals("Source lun map not found", e.getHttpResponseMessage());
    }

    @Test
    void deleteLunRemovesAMappedLunWithItsMapAndAnUnmappedOne() throws Exception {
        final String mapped = netApp.getLunByName("/vol/vol1/lun1").getUuid();
        final String unmapped = netApp.getLunByName("/vol/vol1/lun2").getUuid();

        // The stub answers 400 to deleting a LUN that still has a map, so deleting lun1 succeeds
        // only if deleteLun removes its map first; lun2 has none.
        netApp.deleteLun(mapped);
        netApp.deleteLun(unmapped);

        assertTrue(netApp.getLuns().isEmpty());
    }

    @Test
    void getAccountByNameGivesOwnerAndRole() throws Exception {
        // The stub's account list holds only owner and name, so the role comes from its
        // single-account answer, addressed by owner uuid and name.
        final NetAppAccountDto account = netApp.getAccountByName("vsadmin");

        assertEquals("vsadmin", account.getName());
        assertEquals("svm1", account.getOwner().getName());
        assertEquals("vsadmin", account.getRole().getName());
    }

    @Test
    void lookUpsByNameGiveNullForAMissingName() throws Exception {
        // A name= filter with no match gets 200 and empty records from the stub, so each null is
        // the library's reading of an empty list, not a caught error.
        assertNull(netApp.getVolumeIdByName("no-such-volume"));
        assertNull(netApp.getSnapshotByName(netApp.getVolumeIdByName("vol1"), "no-such-snapshot"));
        assertNull(netApp.getLunByName("/vol/vol1/no-such-lun"));
        assertNull(netApp.getAccountByName("no-such-account"));
    }

    @Test
    void anUnknownUuidGivesNotFoundWithOntapsError() {
        final NetAppApiException e = assertThrows(NetAppApiException.class, () -> netApp.getLunById("no-such-uuid"));

        assertEquals(404, e.getHttpResponseCode());
        // Here the message is the status line's reason phrase, since the stub sets only the status
        // code; the stub's error text is in getError().
        assertEquals("Not Found", e.getHttpResponseMessage());
        assertEquals("4", e.getError().getCode());
        assertTrue(e.getError().getMessage().startsWith("entry doesn't exist"));
    }

    @Test
    void aWrongPasswordGivesUnauthorized() {
        // The stub checks the Authorization header before routing, so any call with a wrong
        // password gets 401 and an error body with code 6.
        final NetAppApiException e = assertThrows(NetAppApiException.class, () -> new NetAppApiAccessor(server("wrong")).getNodes());

        assertEquals(401, e.getHttpResponseCode());
        assertNotNull(e.getError());
    }
}

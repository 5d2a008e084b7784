/*
 * Reads five arguments into a NetAppServerDto and hands the accessor to run, which makes each call
 * in sequence, with later steps using names and uuids from earlier ones. A NetAppApiException ends
 * the program with status 1, while other IOExceptions leave main uncaught.
 */
package com.company.product.lib.netapp.example;

import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.lib.netapp.dto.NetAppCloneLunCommand;
import com.company.product.lib.netapp.dto.NetAppCreateSnapshotCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppServerDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;

import java.io.IOException;

/**
 * Uses the library as a caller would: prints the nodes and volumes, takes a snapshot of the first LUN's volume,
 * clones that LUN from the snapshot, maps the clone like its source, prints the LUNs, then deletes the clone and
 * the snapshot. Arguments: host port user password http|https.
 */
public class NetAppExample {

    public static void main(final String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: NetAppExample host port user password http|https");
            // Status 2 marks wrong usage, apart from the status 1 used when the cluster refuses a
            // call.
            System.exit(2);
        }
        // The DTO takes host, user, password, protocol and port, unlike the argument order.
        // Upper-casing lets http or https match the enum, while any other word or a non-numeric
        // port throws before any call.
        final NetAppApiAccessor netApp = new NetAppApiAccessor(new NetAppServerDto(args[0], args[2], args[3],
                NetAppServerDto.PROTOCOL_TYPE.valueOf(args[4].toUpperCase()), Integer.parseInt(args[1])));
        try {
            run(netApp);
        } catch (final NetAppApiException e) {
            System.err.println("the cluster refused a call: " + e);
            System.exit(1);
        }
    }

    private static void run(final NetAppApiAccessor netApp) throws IOException, NetAppApiException {
        for (final NetAppNodeDto node : netApp.getNodes()) {
            System.out.println("node " + node.getName() + " " + node.getUuid() + ": " + node.getModel() + ", "
                    + node.getVersion().getFull());
        }
        for (final NetAppVolumeDto volume : netApp.getVolumes()) {
            System.out.println("volume " + volume.getName() + " " + volume.getUuid() + ": " + volume.getState() + ", "
                    + volume.getSnapshotCount() + " snapshot(s)");
        }

        // Throws IndexOutOfBoundsException if the cluster has no LUN.
        final NetAppLunDto source = netApp.getLuns().get(0);
        // For /vol/vol1/lun1, split gives ["", "vol", "vol1", "lun1"], so index 2 is the volume
        // and index 3 the LUN.
        final String[] path = source.getName().split("/");
        final String volumeName = path[2];
        final String volumeUuid = netApp.getVolumeIdByName(volumeName);
        // The current milliseconds make the name differ on each run, so it doesn't meet a snapshot
        // left by an earlier run.
        final String snapshotName = "example." + System.currentTimeMillis();
        netApp.createSnapshot(volumeUuid, new NetAppCreateSnapshotCommand().setName(snapshotName));
        final NetAppDto snapshot = netApp.getSnapshotByName(volumeUuid, snapshotName);
        System.out.println("took snapshot " + snapshot.getName() + " " + snapshot.getUuid() + " of volume " + volumeName
                + ", which now has " + netApp.getSnapshots(volumeUuid).size() + " snapshot(s)");

        final String cloneName = source.getName() + "_clone";
        // For example /vol/vol1/.snapshot/example.<millis>/lun1, the form a clone source inside a
        // snapshot takes.
        final String cloneSource = "/vol/" + volumeName + "/.snapshot/" + snapshotName + "/" + path[3];
        netApp.cloneLunWithSnapshot(new NetAppCloneLunCommand(cloneName, source.getSvm().getUuid(), cloneSource));
        final NetAppLunDto clone = netApp.getLunByName(cloneName);
        System.out.println("cloned " + cloneSource + " to " + clone.getName() + " " + clone.getUuid() + ", serial "
                + clone.getSerialNumber() + ", svm " + clone.getSvm().getName());

        // Maps the clone, given by name, to the igroup of the source, given by uuid.
        netApp.createLunMap(source.getUuid(), cloneName);
        System.out.println("mapped " + cloneName + " like " + source.getName());
        for (final NetAppLunDto lun : netApp.getLuns()) {
            System.out.println("lun " + lun.getName() + " " + lun.getUuid() + ": serial " + lun.getSerialNumber()
                    + ", svm " + lun.getSvm().getName());
        }

        // The clone is deleted before the snapshot it was made from; the by-name lookups that
        // follow give null, and the message prints that null.
        netApp.deleteLun(clone.getUuid());
        netApp.deleteSnapshot(volumeUuid, snapshotName);
        System.out.println("deleted " + cloneName + " (found now: " + netApp.getLunByName(cloneName) + ") and snapshot "
                + snapshotName + " (found now: " + netApp.getSnapshotByName(volumeUuid, snapshotName) + ")");
    }
}

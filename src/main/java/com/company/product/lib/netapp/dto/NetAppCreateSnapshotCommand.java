/*
 * Request body for snapshot creation, carrying only the snapshot name.
 */
package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetAppCreateSnapshotCommand {
    private String name;
}

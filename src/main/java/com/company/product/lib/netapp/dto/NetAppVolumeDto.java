/*
 * Volume detail record that adds state and a snapshot count read from snapshot_count; the Integer
 * type keeps a missing count null.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppVolumeDto extends NetAppDto {
    private String state;
    @SerializedName("snapshot_count")
    private Integer snapshotCount;
}

/*
 * LUN mapping record with svm, lun and initiator group references; Gson uses the igroup key for
 * the group.
 */
package com.company.product.lib.netapp.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetAppLunMapDto {
    private NetAppDto svm;
    private NetAppDto lun;
    @SerializedName(value = "igroup")
    private NetAppDto initiatorGroup;
}

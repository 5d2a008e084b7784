/*
 * Request body linking svm, igroup and lun references, built with chained setters.
 */
package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetAppCreateLunMap {
    private NetAppDto svm;
    private NetAppDto igroup;
    private NetAppDto lun;
}

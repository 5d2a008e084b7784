/*
 * Collection response shape. Each element of the records array is parsed as a bare reference, so
 * fields other than uuid and name are dropped.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppListDto {
    private List<NetAppDto> records;
}

/*
 * Base uuid-and-name reference used by many DTOs; setters return this, and Jackson leaves out null
 * fields when writing.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetAppDto {
    private String uuid;
    private String name;
}

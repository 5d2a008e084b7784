/*
 * Account record that adds owner and role references, each a uuid and name, to the base reference.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppAccountDto extends NetAppDto {
    private NetAppDto owner;
    private NetAppDto role;
}

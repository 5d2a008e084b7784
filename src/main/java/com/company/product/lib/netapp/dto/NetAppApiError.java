/*
 * Carries an error code and message, printable through toString; Jackson ignores unknown fields
 * when reading it.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppApiError {
    private String code;
    private String message;
}

/*
 * LUN record that adds its SVM reference and a serial number, which Gson maps from the
 * serial_number JSON key.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppLunDto extends NetAppDto {
    @SerializedName(value = "serial_number")
    private String serialNumber;
    private NetAppDto svm;
}

/*
 * Node record that adds a model string and a nested version with a full text form plus generation,
 * major and minor numbers.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppNodeDto extends NetAppDto {
    private String model;
    private Version version;

    public static class Version {
        @Setter
        @Getter
        private String full;
        /**
         * The version parts are Integer objects, so a part absent from the JSON stays null rather
         * than becoming zero.
         */
        @Setter
        @Getter
        private Integer generation;
        @Setter
        @Getter
        private Integer major;
        @Setter
        @Getter
        private Integer minor;
    }
}

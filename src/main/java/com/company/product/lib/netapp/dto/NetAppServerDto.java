/*
 * Connection settings for a server: host, credentials, protocol and port. All are final and set
 * once in the constructor, with getters only.
 */
package com.company.product.lib.netapp.dto;

import lombok.Getter;

@Getter
public class NetAppServerDto {
    private final String host;
    private final String userName;
    private final String password;
    private final PROTOCOL_TYPE protocol;
    private final int port;

    public NetAppServerDto(String host, String username, String password, PROTOCOL_TYPE protocol, int port) {
        this.host = host;
        // The parameter username is stored as userName, so the getter is getUserName.
        this.userName = username;
        this.password = password;
        this.protocol = protocol;
        this.port = port;
    }

    /**
     * Only two schemes are allowed, HTTP and HTTPS.
     */
    public enum PROTOCOL_TYPE {
        HTTP,
        HTTPS
    }
}

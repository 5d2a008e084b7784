/*
 * Looks up a security account by name in two GETs. A filtered list query finds the first matching
 * record and its owner uuid, and a second request fetches the full account at that owner uuid plus
 * the name. Returns null when the list body is empty or holds no records.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public class NetAppAccountApiAccessor {

    private final ApiAccessor apiAccessor;
    private final Gson gson;

    public NetAppAccountApiAccessor(final ApiAccessor apiAccessor) {
        this.apiAccessor = apiAccessor;
        this.gson = apiAccessor.getGson();
    }

    public NetAppAccountDto getAccountByName(final String accountName) throws IOException, NetAppApiException {
        final URL url = apiAccessor.buildUrl("/security/accounts?name=" + accountName);
        final NetAppResponse response = apiAccessor.get(url);
        final JsonObject jsonObject = gson.fromJson(response.getJsonOutput(), JsonObject.class);
        if (jsonObject != null) {
            // getAsJsonArray gives null when "records" is absent, and Gson maps a null element to
            // null, hence the null check.
            final List<NetAppAccountDto> records = gson.fromJson(jsonObject.getAsJsonArray("records"), new TypeToken<List<NetAppAccountDto>>(){}.getType());
            if (records != null && !records.isEmpty()) {
                // Only the first record is used; its owner uuid keys the detail request.
                final NetAppAccountDto account = records.get(0);
                return getAccount(account.getOwner().getUuid(), accountName);
            }
        }
        return null;
    }

    /**
     * Returns null for an empty body, as Gson.fromJson does for empty input.
     */
    private NetAppAccountDto getAccount(final String ownerUuid, final String accountName) throws IOException, NetAppApiException {
        final URL url = apiAccessor.buildUrl( "/security/accounts/" + ownerUuid + "/" + accountName);
        final NetAppResponse netAppResponse = apiAccessor.get(url);
        return gson.fromJson(netAppResponse.getJsonOutput(), NetAppAccountDto.class);
    }
}

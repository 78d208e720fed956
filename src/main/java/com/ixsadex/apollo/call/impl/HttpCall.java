/*
 * Plain HTTP call that inherits all request building and response handling from ServiceCall
 * unchanged.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.common.models.CallParams;

import javax.ws.rs.client.Client;

public class HttpCall extends ServiceCall {

    public HttpCall(Client client, CallParams params) {
        super(client, params);
    }

}

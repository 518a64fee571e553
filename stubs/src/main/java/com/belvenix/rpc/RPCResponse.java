/*
 * Stand-in for the framework's RPC response (stubs/, not part of the harness): the data an RPC
 * method answers with.
 */
package com.belvenix.rpc;

public class RPCResponse {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

package com.zensator;

/**
 * Result callback from the Zensator SDK, given a return code and a message.
 */
public interface ZensatorInterface {
    void onReturn(int ret, String msg);
}

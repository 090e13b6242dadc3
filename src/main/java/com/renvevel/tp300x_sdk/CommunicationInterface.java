/*
 * Names the printer link type; USB is the only one, and the constructor ignores its number.
 */
package com.renvevel.tp300x_sdk;

public enum CommunicationInterface {
    USB(0);

    CommunicationInterface(int i) {
    }
}

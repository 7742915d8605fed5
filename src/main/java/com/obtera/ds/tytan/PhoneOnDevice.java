package com.obtera.ds.tytan;

/**
 * Holds a device name paired with its signal value.
 */
public class PhoneOnDevice {
    String deviceName;
    int signal;

    PhoneOnDevice(String name, int sig){
        deviceName = name;
        signal = sig;
    }
}

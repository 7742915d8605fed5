package com.obtera.ds.tytan;

/**
 * Holds a phone number stored on the unit paired with its signal mask.
 */
public class PhoneOnDevice {
    String phoneNumber;
    int signal;

    PhoneOnDevice(String number, int sig){
        phoneNumber = number;
        signal = sig;
    }
}

/*
 * Holds the server endpoint, an OS query suffix, a 35-second timeout and a Handler; each
 * construction publishes itself as instance.
 */
package com.obtera.ds.tytan;

import android.os.Handler;

public class Network {

    public static Network instance;

    final String url = "https://system.service.example:443/phone.php";
    final String phoneOsParam = "&phoneos=android";

    Handler handler;
    final int timeoutMillis = 35000;

    Network(){
        instance = this;
        handler = new Handler();
    }


}

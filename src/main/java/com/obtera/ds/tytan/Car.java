/*
 * Holds one vehicle's stored settings, including its AUX name, duration and icon. It also offers a
 * static check of whether the car at MainActivity.activeCarIndex in MainActivity.cars has AUX
 * active.
 */
package com.obtera.ds.tytan;

import java.util.Vector;

public class Car {
    public String title;

    public String pin;
    public int id;

    public String phoneNumber;
    public String registrationNumber;
    public int auxIcon;
    public int auxTime;
    public int connectionType;
    public String auxName;
    /**
     * Raw Vector, so its elements are untyped; the constructor starts it empty.
     */
    public Vector items;
    public boolean auxActive;
    public int deviceType;

    /**
     * Defaults: empty strings, the transparent icon, AUX inactive, connection type 100, device type 512, no items.
     */
    Car() {
        this.title = "";
        this.registrationNumber = "";
        this.pin = "";
        this.phoneNumber = "";
        this.auxName = "";
        this.auxIcon = R.drawable.car_transparent;
        this.auxTime = 0;
        this.auxActive = false;
        this.connectionType = 100;
        this.deviceType = 512;
        this.items = new Vector();
        this.id = 0;
        this.items.clear();
    }

    /**
     * Returns false rather than throwing when the list is empty, the index is out of range, or any
     * exception occurs.
     */
    public static boolean isCurrentCarActive() {
        try {
            if (MainActivity.cars.size() <= 0 || MainActivity.activeCarIndex < 0 || MainActivity.activeCarIndex >= MainActivity.cars.size()) {
                return false;
            }
            return MainActivity.cars.get(MainActivity.activeCarIndex).auxActive;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

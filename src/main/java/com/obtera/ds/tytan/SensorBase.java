/*
 * Empty abstract class that declares no fields, constructors or methods.
 */
package com.obtera.ds.tytan;

public abstract class SensorBase {}

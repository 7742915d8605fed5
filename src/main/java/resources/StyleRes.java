/*
 * Holds one int compile-time constant, copied into each class that reads it.
 */
package resources;

public abstract class StyleRes
{

    public static final int STYLE = 2131755012;
}

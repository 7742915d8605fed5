package com.obtera.ds.tytan;

/**
 * MapsFragment's map of the stored position; with routingEnabled it shows the route from the
 * phone's position instead. backAction tells Navigator.pressBack where back leads.
 */
public class MapsFragment2 extends MapsFragment
{
	public static boolean routingEnabled = false;
	public static int backAction = 0;

	@Override
	String getMapUrl()
	{
		// Without routing the map is the stored position from MapsFragment.
		if (!routingEnabled) return super.getMapUrl();
		// No origin is given, so the directions start at the phone's position.
		return "https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude;
	}
}

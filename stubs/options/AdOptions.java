// Stand-in for the Mobile Ads SDK's ad view options handed to the ad loader builder (M6); type only.
package options;

public class AdOptions {
}

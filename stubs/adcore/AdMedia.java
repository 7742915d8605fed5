// Stand-in for the Mobile Ads SDK's media asset type held by the mediation mappers; type only.
package adcore;

public class AdMedia {
}

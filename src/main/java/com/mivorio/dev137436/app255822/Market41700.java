/*
 * Opens the store page named by a string resource, choosing the Amazon app-store scheme, a custom
 * market link from MarketUtils, or Google Play, and passes MarketUtils.openLink a native link plus
 * a fallback web URL.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.widget.Toast;

public class Market41700 {

	public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market41700_sublink);

		if (MarketUtils.isAmazonMarket()) {
			String appId = MarketUtils.getAmazonAppId(sublink);
			// An empty Amazon app ID opens nothing and shows a short toast instead.
			if (appId.length() > 0) {
				String pvtUrl = "amzn://apps/" + appId;
				String alt = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketUtils.openLink(context, pvtUrl, alt);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.hasCustomMarket()) {
			String marketCommand = MarketUtils.getCustomMarketLink(context, sublink);
			// A null or empty custom link opens nothing and shows no message.
			if (marketCommand != null && !marketCommand.equals("")) {
				MarketUtils.openLink(context, marketCommand, marketCommand);
			}
		} else {
			String pvtUrl = "market://" + sublink;
			String alt = "http://play.google.com/store/" + sublink;

			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				alt = "http://play.google.com/store/apps/" + sublink;
			}
			MarketUtils.openLink(context, pvtUrl, alt);
		}
	}
}

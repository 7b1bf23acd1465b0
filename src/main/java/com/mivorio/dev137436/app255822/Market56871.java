/*
 * Opens the store page named by its own sublink resource, trying Amazon first, then a custom
 * market link, then Google Play, each through MarketUtils.openLink with a native link and a
 * fallback URL.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.widget.Toast;

public class Market56871 {

	public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market56871_sublink);

		if (MarketUtils.isAmazonMarket()) {
			String appId = MarketUtils.getAmazonAppId(sublink);
			// Without an Amazon app ID derived from the sublink, a toast reports that the market
			// link could not be opened.
			if (appId.length() > 0) {
				String pvtUrl = "amzn://apps/" + appId;
				String alt = "http://www.amazon.com/gp/mas/dl/" + appId;
				MarketUtils.openLink(context, pvtUrl, alt);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.hasCustomMarket()) {
			String marketCommand = MarketUtils.getCustomMarketLink(context, sublink);
			// An empty or null custom link is ignored silently.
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

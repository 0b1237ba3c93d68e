/*
 * Keeps one process-wide list of in-app product details: queryProductList asks the billing client
 * for the three fixed product ids, and the asynchronous answer replaces the list only when the
 * code is OK and a list came back. getProductList returns the empty list until then, and the last
 * good answer afterwards.
 */
package jp.ne.obbelor.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the in-app products that the store answers for the app's product ids.
 */
public class IabManager
{
	private static final String[] PRODUCT_IDS = {
		"jp.ne.obbelor.googleplay_nizikano2d_glb.item01",
		"jp.ne.obbelor.googleplay_nizikano2d_glb.item02",
		"jp.ne.obbelor.googleplay_nizikano2d_glb.item03"
	};
	private static IabManager _instance;

	private List<SkuDetails> _productList = new ArrayList<>();

	/**
	 * synchronized so two threads asking at once get the same instance.
	 */
	public static synchronized IabManager commonInstance()
	{
		if( _instance == null )
		{
			_instance = new IabManager();
		}
		return _instance;
	}

	public void queryProductList( BillingClient billingClient )
	{
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList( Arrays.asList( PRODUCT_IDS ) )
				.setType( BillingClient.SkuType.INAPP )
				.build();
		billingClient.querySkuDetailsAsync( params, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> skuDetailsList )
			{
				if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null )
				{
					// Any other answer leaves the previous list in place.
					_productList = skuDetailsList;
				}
			}
		} );
	}

	public List<SkuDetails> getProductList()
	{
		return _productList;
	}
}

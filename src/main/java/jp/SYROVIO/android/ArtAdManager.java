/*
 * Gathers key-value parameters and reports conversions and events to the Art and Adjust SDKs.
 * addParam fills a shared map. sendLtvConversion takes the cvpoint, buid and track entries out of
 * that map, sends Adjust events, passes what remains to Art.trackEvent and then empties the map.
 * sendConversion first starts Adjust when the app has a token and Adjust is off. Each of these
 * logs an error and returns while the context is null.
 */
package jp.SYROVIO.android;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.d2c.sdk.ARTAdFactory;
import jp.co.d2c.sdk.ARTUtil;
import jp.co.d2c.sdk.Art;

public class ArtAdManager {
	public static final String URL_PARAM_CV_POINT = "_cvpoint";
	public static final String URL_PARAM_BUID = "_buid";
	public static final String URL_PARAM_TRACKEVENT = "_track";
	public static final String URL_PARAM_PRICE = "_price";


	private Context context;

	/**
	 * ConcurrentHashMap rejects null keys and values. Entries come in only through addParam and
	 * stay until the next sendLtvConversion clears them.
	 */
	private ConcurrentHashMap<String, String> paramMap;

	public ArtAdManager(Context context) {
		paramMap = new ConcurrentHashMap<String, String>();
		setContext(context);
	}

	private boolean isCheckContext(){
		return context != null;
	}

	protected void addParam(String key, int value){
		addParam(key, String.valueOf(value));
	}

	protected void addParam(String key,String value){
		if(!isCheckContext()){
			ARTAdFactory.getLogger().error("初期化が正しく行われていません。初期化処理を見直してください。context maybe null");
			return;
		}
		// A pair with an empty key or value is dropped without a log, and a repeated key
		// overwrites the earlier value.
		if(ARTUtil.isEmpty(key) || ARTUtil.isEmpty(value)) return;

		if(value == null) value = "";
		paramMap.put(key, value);
	}

	public void sendConversion(){
		if(!isCheckContext()){
			ARTAdFactory.getLogger().error("初期化が正しく行われていません。初期化処理を見直してください。context maybe null");
			return;
		}
		sendConversion(null);
	}

	public void sendConversion(String cvLabel){
		if(!isCheckContext()){
			ARTAdFactory.getLogger().error("初期化が正しく行われていません。初期化処理を見直してください。context maybe null");
			return;
		}

		String appToken = ARTUtil.getAppToken(context);
		if(ARTUtil.isNotEmpty(appToken)){
			// Uses sandbox unless ARTUtil reports a production build. Adjust is configured only
			// while it is not yet enabled.
			String environment = AdjustConfig.ENVIRONMENT_SANDBOX;
			if(ARTUtil.isProduction(context)){
				environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
			}
			if(!Adjust.isEnabled()){
				AdjustConfig config = new AdjustConfig(context, appToken, environment);
				if(ARTUtil.isDebug(context)){
					config.setLogLevel(LogLevel.VERBOSE);
				}else{
					config.setLogLevel(LogLevel.ERROR);
				}
				Adjust.onCreate(config);
			}
		}

		// Sent to Art whether or not Adjust was set up above.
		Art.sendConversion(cvLabel);

	}

	protected void sendLtvConversion(){
		if(!isCheckContext()){
			ARTAdFactory.getLogger().error("初期化が正しく行われていません。初期化処理を見直してください。context maybe null");
			return;
		}
		String ltv_cvpoint = paramMap.get(URL_PARAM_CV_POINT);
		if(ARTUtil.isNotEmpty(ltv_cvpoint)){
			paramMap.remove(URL_PARAM_CV_POINT);
		}
		String ltv_buid = paramMap.get(URL_PARAM_BUID);
		if(ARTUtil.isNotEmpty(ltv_buid)){
			paramMap.remove(URL_PARAM_BUID);
		}
		String ltv_track_event = paramMap.get(URL_PARAM_TRACKEVENT);
		if(ARTUtil.isNotEmpty(ltv_track_event)){
			paramMap.remove(URL_PARAM_TRACKEVENT);
		}

		String ltv_price = paramMap.get(URL_PARAM_PRICE);
		// The revenue event needs both a price and an event token. The price must parse as a
		// double, so "1.5" works but "abc" throws NumberFormatException. The currency comes from
		// the default locale; for example, a Japan locale gives JPY.
		if(ARTUtil.isNotEmpty(ltv_price) && ARTUtil.isNotEmpty(ltv_track_event)){
			Currency currency = Currency.getInstance(Locale.getDefault());

			if(Adjust.isEnabled()){
				AdjustEvent event = new AdjustEvent(ltv_track_event);
				event.setRevenue(Double.valueOf(ltv_price), currency.getCurrencyCode());
				Adjust.trackEvent(event);

			}
		}

		if(Adjust.isEnabled()){
			AdjustEvent event = new AdjustEvent(ltv_track_event);
			Adjust.trackEvent(event);
		}
		// The snapshot still holds _price and any custom keys, since only the three keys above
		// were taken out.
		Map <String, String> parameters = new HashMap<String, String>();

		for(String key : paramMap.keySet()){
			parameters.put(key, paramMap.get(key));
		}

 		Art.trackEvent(ltv_cvpoint, ltv_buid, parameters);

		Object[] keys = paramMap.keySet().toArray();
		for(Object key : keys){
			paramMap.remove(key);
		}
	}


	public void setContext(Context context) {
		this.context = context;
		Art.appDidLaunch(context);
	}

}

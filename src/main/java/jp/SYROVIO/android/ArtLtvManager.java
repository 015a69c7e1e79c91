package jp.SYROVIO.android;

import java.util.Map;

public class ArtLtvManager {
	/**
	 * Holds no state beyond the manager it forwards to.
	 */
	private ArtAdManager artAdManager;

	public ArtLtvManager(ArtAdManager _artAdManager){
		setArtManager(_artAdManager);
	}

	public void addParam(String key,String value){
		artAdManager.addParam(key, value);
	}

	public void sendLtvConversion(int cvPoint){
		sendLtvConversion(cvPoint, null, null, null);
	}

	public void sendLtvConversion(int cvPoint ,String trackEvent){
		sendLtvConversion(cvPoint, trackEvent, null, null);
	}

	public void sendLtvConversion(int cvPoint ,String trackEvent , String buid){
		sendLtvConversion(cvPoint, trackEvent, buid, null);
	}

	/**
	 * The trackEvent argument becomes the _track event name. A null trackEvent or buid is skipped
	 * by addParam, and custom values must be Strings or the cast throws.
	 */
	public void sendLtvConversion(int cvPoint ,String trackEvent , String buid , Map customParam){
		artAdManager.addParam(ArtAdManager.URL_PARAM_CV_POINT, String.valueOf(cvPoint));
		artAdManager.addParam(ArtAdManager.URL_PARAM_TRACKEVENT, trackEvent);
		artAdManager.addParam(ArtAdManager.URL_PARAM_BUID, buid);
		if (customParam != null) {
			for (Object key : customParam.keySet()) {
				artAdManager.addParam((String) key, (String) customParam.get(key));
			}
		}
		artAdManager.sendLtvConversion();
	}

	public void setArtManager(ArtAdManager artAdManager) {
		this.artAdManager = artAdManager;
	}
}

/*
 * Filled through setters, after which each build method copies the current attributes into a new
 * ordered map, so a package is a snapshot that later setter calls do not change. All three kinds
 * share buildGeneralParameters: CV2 adds the referrer, and LTV puts the custom parameters first
 * and adds _cvpoint and _buid. The map's insertion order becomes the order of the query.
 */
package jp.co.d2c.sdk;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the attributes that ARTActivityHandler injects and builds one package of a kind from
 * them. Empty attributes are left out of the package.
 */
public class ARTPackageBuilder {

	private String app;
	private String appOptions;
	private String userAgent;
	private String clientSdk;
	private boolean cocos;
	private boolean unity;
	private String xuniq;
	private String xuniqAdd1;
	private String xuniqAdd2;
	private ARTMesureStat mesure;
	private String appVer;
	private String appVerName;
	private String country;
	private String language;
	private String rurl;
	private String xuid;
	private String xroute;
	private boolean trackable;
	private String referrer;
	private String buId;
	private String cvPointId;
	/**
	 * Custom parameters, used by LTV packages only; a null map adds none.
	 */
	private Map<String, String> parameters;

	public ARTPackageBuilder(Context context) {
		// Every attribute is set by ARTActivityHandler; nothing is read from the context.
	}

	public ARTActivityPackage buildCV2Package() {
		Map<String, String> p = buildGeneralParameters();
		put(p, "_referrer", referrer);
		return new ARTActivityPackage(ARTActivityKind.CV2, p);
	}

	public ARTActivityPackage buildLTVPackage() {
		Map<String, String> p = new LinkedHashMap<String, String>();
		// The custom parameters come first, so an attribute of the same name replaces them.
		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				// Going through put, a custom parameter with a null or empty value is dropped too.
				put(p, entry.getKey(), entry.getValue());
			}
		}
		// putAll replaces the value of a key that is already present, but that key keeps the
		// position of the custom entry in the LinkedHashMap, so in the query it stays where the
		// custom parameter was.
		p.putAll(buildGeneralParameters());
		put(p, "_cvpoint", cvPointId);
		put(p, "_buid", buId);
		return new ARTActivityPackage(ARTActivityKind.LTV, p);
	}

	public ARTActivityPackage buildReattributionPackage() {
		return new ARTActivityPackage(ARTActivityKind.REATTRIBUTION, buildGeneralParameters());
	}

	private Map<String, String> buildGeneralParameters() {
		Map<String, String> p = new LinkedHashMap<String, String>();
		put(p, "_app", app);
		put(p, "_app_options", appOptions);
		put(p, "_ua", userAgent);
		put(p, "_client_sdk", clientSdk);
		// String.valueOf never yields an empty string, so _cocos, _unity and _trackable are always
		// sent, as "true" or "false".
		put(p, "_cocos", String.valueOf(cocos));
		put(p, "_unity", String.valueOf(unity));
		put(p, "_xuniq", xuniq);
		put(p, "_xuniq_add1", xuniqAdd1);
		put(p, "_xuniq_add2", xuniqAdd2);
		// mesure stays null until setMesureIdfa runs, and until then _mesure is left out.
		if (mesure != null) put(p, "_mesure", mesure.toString());
		put(p, "_app_ver", appVer);
		put(p, "_app_ver_name", appVerName);
		put(p, "_country", country);
		put(p, "_language", language);
		put(p, "_rurl", rurl);
		put(p, "_xuid", xuid);
		put(p, "_xroute", xroute);
		put(p, "_trackable", String.valueOf(trackable));
		return p;
	}

	private static void put(Map<String, String> p, String key, String value) {
		// Null and "" both count as empty, so such a key is absent rather than sent as "key=".
		if (ARTUtil.isNotEmpty(value)) p.put(key, value);
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setAppOptions(String appOptions) {
		this.appOptions = appOptions;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setClientSdk(String clientSdk) {
		this.clientSdk = clientSdk;
	}

	public void setCocos(boolean cocos) {
		this.cocos = cocos;
	}

	public void setUnity(boolean unity) {
		this.unity = unity;
	}

	public void setXuniq(String xuniq) {
		this.xuniq = xuniq;
	}

	public void setXuniqAdd1(String xuniqAdd1) {
		this.xuniqAdd1 = xuniqAdd1;
	}

	public void setXuniqAdd2(String xuniqAdd2) {
		this.xuniqAdd2 = xuniqAdd2;
	}

	/**
	 * Measured by device id when there is an advertising id, else by cookie.
	 */
	public void setMesureIdfa(String idfa) {
		// Null and "" both give COOKIE; the id itself is not stored.
		mesure = ARTUtil.isNotEmpty(idfa) ? ARTMesureStat.DEVICE_ID : ARTMesureStat.COOKIE;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public void setAppVerName(String appVerName) {
		this.appVerName = appVerName;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setRurl(String rurl) {
		this.rurl = rurl;
	}

	public void setXuid(String xuid) {
		this.xuid = xuid;
	}

	public void setXroute(String xroute) {
		this.xroute = xroute;
	}

	public void setTrackable(boolean trackable) {
		this.trackable = trackable;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public void setBuId(String buId) {
		this.buId = buId;
	}

	public void setCvPointId(String cvPointId) {
		this.cvPointId = cvPointId;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}

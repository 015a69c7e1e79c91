/*
 * Static entry point that forwards every call to one lazily created shared ArtInstance.
 * appDidLaunch must run first; otherwise the send and track calls only log an error and send
 * nothing.
 */
package jp.co.d2c.sdk;

import android.content.Context;

import java.util.Map;

public class Art {

    private static ArtInstance defaultInstance;
 
    //コンストラクタ
    private Art() {
    }
 
    /**
	 * 初期化
	 */
	public static void appDidLaunch(Context context) {
        getDefaultInstance().appDidLaunch(context);
    }

    /**
	 * 成果送信(遷移先を指定しない場合)
	 */
	public static void sendConversion() {
        // Passing null means no start page is given for the conversion.
        getDefaultInstance().sendConversion(null);
    }

    /**
	 * 成果送信(遷移先をパラメータで指定する場合)
	 */
	public static void sendConversion(String startPage) {
        getDefaultInstance().sendConversion(startPage);
    }

    /**
	 * イベント送信
	 */
    public static void trackEvent(String connectionCode, String customParam, Map data) {
        getDefaultInstance().trackEvent(connectionCode, customParam, data);
    }
 
    /**
	 * インスタンスを取得
	 */
	public synchronized static ArtInstance getDefaultInstance() {
            // The method is synchronized, so concurrent first calls still create only one
            // instance.
            if (defaultInstance == null) {
                defaultInstance = new ArtInstance();
                }
                return defaultInstance;
            }

}

package jp.SYROVIO.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.Adjust;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.d2c.sdk.ARTAdFactory;
import jp.co.d2c.sdk.Art;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String referrer = intent.getStringExtra("referrer");

		if (referrer != null) {
			ARTAdFactory.getLogger().info("Received referrer value:" + referrer);

			String encodedReferrer  = "";
			try {
				// The referrer arrives URL-encoded and is decoded once, so Adjust and Art get the
				// same text. One with a bad escape can't be decoded and goes on as "malformed".
				encodedReferrer = URLDecoder.decode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				encodedReferrer = "malformed";
			}
			Adjust.getDefaultInstance().sendReferrer(encodedReferrer);
			Art.getDefaultInstance().sendReferrer(encodedReferrer);
		}
	}

}

/*
 * Forwards achievement requests to the API client and reports each result back through
 * MTFPJNI.notifyEvent as an MTFPAchievementEvent whose first parameter is a phase code.
 * loadAchievements, loadAchievement and unlockAchievement each start a call and register a
 * callback object that routes the result into onAchievementsLoaded or onAchievementUpdated. A full
 * load and a single load share one handler, so loadingAll and targetAchievementId must be set
 * before the call is made. The handler then sends either one PHASE_UPDATE event or a PHASE_LOAD
 * flag for the target. The first successful non-empty result builds the achievements list, and
 * later results only refresh states by id.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.a_2;
import com.google.android.gms.games.d;

import java.util.ArrayList;

class MTFPAchievement {

	private static final String TAG = "MTFPAchievement";
	private static final String EVENT_NAME = "MTFPAchievementEvent";

	/**
	 * Phase codes sent as the first event parameter, telling the receiver which step an event
	 * belongs to.
	 */
	private final int PHASE_NONE		= 0;
	private final int PHASE_UNLOCK		= 1;
	private final int PHASE_REVEAL		= 2;
	private final int PHASE_UPDATE		= 3;
	private final int PHASE_LOAD		= 4;

	private boolean released = false;
	private boolean loadingAll = false;
	/**
	 * Once true, the list is never rebuilt, so ids missing from the first result are never added.
	 */
	private boolean buffersReady = false;
	private Activity	activity = null;
	private GoogleApiClient apiClient = null;
	private String targetAchievementId = null;
	/**
	 * Written by the unlock callback just before onAchievementUpdated runs.
	 */
	int lastStatusCode;

	ArrayList<MtAchievementBuffer> achievements = null;

	public MTFPAchievement (Activity activity, GoogleApiClient apiClient){

		traceLog(TAG);

		this.activity = activity;
		this.apiClient = apiClient;
	}

	private void sendEventCode(int eventCode) {
		MTFPEvent e = new MTFPEvent(
			EVENT_NAME,
			1
		);
		e.setParameter(0, e.new IntegerParameter(eventCode));
		MTFPJNI.notifyEvent(e);
	}

	/**
	 * Status and error events share this shape: the phase, then an int code, and only the phase
	 * chosen by callers differs.
	 */
	private void notifyAchievementStatus(int type, int resultCode) {
		MTFPEvent e = new MTFPEvent(
			EVENT_NAME,
			2
		);
		e.setParameter(0, e.new IntegerParameter(type));
		e.setParameter(1, e.new IntegerParameter(resultCode));
		MTFPJNI.notifyEvent(e);
	}

	private void notifyAchievementFlag(int type, boolean flag) {
		MTFPEvent e = new MTFPEvent(
			EVENT_NAME,
			2
		);
		e.setParameter(0, e.new IntegerParameter(type));
		e.setParameter(1, e.new BooleanParameter(flag));
		MTFPJNI.notifyEvent(e);
	}

	private void notifyAchievementError(int type, int errCode) {
		MTFPEvent e = new MTFPEvent(
			EVENT_NAME,
			2
		);
		e.setParameter(0, e.new IntegerParameter(type));
		e.setParameter(1, e.new IntegerParameter(errCode));
		MTFPJNI.notifyEvent(e);
	}

	private void traceLog(String funcName){
		MtDebug.trace(TAG, "Achievement: " + funcName);
	}

	//アチーブメント情報破棄
	public void CleanUp() {
		//デストラクタ
		released = true;
	}

	//アチーブメント情報取得(全アチーブメント)
	int loadAchievements() {
		d.h.a(apiClient, true).a(new MTFPAchievementLoadAllCallback(this));
		// Marks the pending result as a full load, so the handler ends with PHASE_UPDATE rather
		// than a single flag.
		loadingAll = true;
		
		return (0);
	}

	//アチーブメント達成
	int unlockAchievement(String id) {
		d.h.d(apiClient, id).a(new MTFPAchievementUnlockCallback(this));
		
		return 0;
	}

	//アチーブメント情報取得(個別)
	int loadAchievement(String id) {
		// Both fields must be set before the call, because the shared handler reads them when the
		// result arrives.
		targetAchievementId = id;
		loadingAll = false;

		d.h.a(apiClient, false).a(new MTFPAchievementLoadCallback(this));
		return (0);
	}

	public void onAchievementUpdated(int statusCode) {
		final String funcName = "onAchievementUpdated";
		if (statusCode == 0) {
			MtDebug.trace(funcName, "statusCode :" + statusCode);
		}
		// Codes 0 and 5 both pass, so 5 sends PHASE_REVEAL with 5; any other code, such as 7,
		// sends a PHASE_UNLOCK error with 7.
		if ((statusCode != 0) && (statusCode != 5)) {
			notifyAchievementError(PHASE_UNLOCK, statusCode);
		} else {
			notifyAchievementStatus(PHASE_REVEAL, statusCode);
		}
	}

	public void onAchievementsLoaded(com.google.android.gms.games.achievement.d qAchRet) {
		a_2 buf = qAchRet.b();	
		int statusCode = qAchRet.a().i();
		
		if (statusCode == 0) {
			int count = buf.b();
			if (count > 0) {
				// A first result of 3 entries builds 3 buffers in result order; if a later result
				// has 5 entries, only ids that match one of those 3 are updated.
				if (buffersReady == false) {
					//作成
					buffersReady = true;
					achievements = new ArrayList<MtAchievementBuffer>();
					for (int i = 0; i < count; i++) {
						achievements.add(new MtAchievementBuffer(this));
						achievements.get(i).state = buf.a(i).n();
						achievements.get(i).achievementId = buf.a(i).a();
					}
				} else {
					//更新
					for (int i = 0; i < count; i++) {
						String name_tmp = buf.a(i).a();
						for (int j = 0; j < achievements.size(); j++) {
							if (name_tmp.equals(achievements.get(j).achievementId)) {
								achievements.get(j).state = buf.a(i).n();
								break;
							}
						}
					}
				}
			}
			// Called in both branches after the entries are read and before any event goes out.
			buf.c();
			
			// 全情報の取得か一部の取得かが必要
			if (loadingAll == false) {
				boolean isUnlocked = false;
				// Because i < count is tested first, a count of 0 never touches a list that was
				// never built.
				for (int i = 0; i < count && i < achievements.size(); i++) {
					if (achievements.get(i).achievementId.equals(targetAchievementId)) {
						if (achievements.get(i).state == 0) {
							//unlocked
							isUnlocked = true;
						}
						else {
							//locked
							isUnlocked = false;
						}
						break;
					}
				}
				if (statusCode == 0) {
					notifyAchievementFlag(PHASE_LOAD, isUnlocked);
					return;
				} else {
					notifyAchievementError(PHASE_UNLOCK, statusCode);
					return;
				}
			}
			// A full load sends only the phase; the refreshed states stay in achievements.
			sendEventCode(PHASE_UPDATE);
		}
	    else {
			buf.c();
	        notifyAchievementError(PHASE_UNLOCK, statusCode);
	    }
	}

	// アチーブメントの表示
	public void showAchievement() {
		// The result returns to the activity under MTFPJNI.REQUEST_ACHIEVEMENTS.
		activity.startActivityForResult(d.h.a(apiClient), MTFPJNI.REQUEST_ACHIEVEMENTS);
	}

	/**
	 * Holds one achievement's id and last state; the class is static, so the owner is kept in an
	 * explicit field.
	 */
	static class MtAchievementBuffer {
		final MTFPAchievement achievement;
		
		MtAchievementBuffer(MTFPAchievement achievement) {
			super();
			this.achievement = achievement;
		}
		
		int state;
		String achievementId;
	}
}

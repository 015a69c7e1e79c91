/*
 * Reads the unlock result's status, stores it in the owner's lastStatusCode, then lets
 * onAchievementUpdated send a PHASE_REVEAL event or a PHASE_UNLOCK error.
 */
package jp.co.melvinor.android.mhxr;

import com.google.android.gms.common.api.ab;
import com.google.android.gms.games.achievement.e;

//アチーブメント達成結果の受け取り
class MTFPAchievementUnlockCallback implements ab<e> {
	final MTFPAchievement achievement;
	
	MTFPAchievementUnlockCallback(MTFPAchievement achievement) {
		super();
		this.achievement = achievement;
	}
	
	@Override
	public void onResult(e unlockRet) {
		int status = unlockRet.a().i();
		achievement.lastStatusCode = status;
		achievement.onAchievementUpdated(status);
	}
}

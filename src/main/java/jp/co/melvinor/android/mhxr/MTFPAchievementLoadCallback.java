/*
 * Hands a single-load result to the shared onAchievementsLoaded handler, where the owner's
 * targetAchievementId and loadingAll decide which event is sent.
 */
package jp.co.melvinor.android.mhxr;

import com.google.android.gms.common.api.ab;
import com.google.android.gms.games.achievement.d;

//アチーブメント情報取得(個別)結果の受け取り
class MTFPAchievementLoadCallback implements ab<d> {
	final MTFPAchievement achievement;
	
	MTFPAchievementLoadCallback(MTFPAchievement achievement) {
		super();
		this.achievement = achievement;
	}
	
	@Override
	public void onResult(d qAchRet) {
		achievement.onAchievementsLoaded(qAchRet);
	}
}

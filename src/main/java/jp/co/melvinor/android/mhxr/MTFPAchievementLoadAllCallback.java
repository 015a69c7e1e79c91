/*
 * Hands a full-load result to onAchievementsLoaded, which tells it apart from a single load only
 * by the owner's loadingAll flag.
 */
package jp.co.melvinor.android.mhxr;

import com.google.android.gms.common.api.ab;
import com.google.android.gms.games.achievement.d;

//アチーブメント情報取得(全アチーブメント)結果の受け取り
class MTFPAchievementLoadAllCallback implements ab<d> {
	final MTFPAchievement achievement;
	
	MTFPAchievementLoadAllCallback(MTFPAchievement achievement) {
		super();
		this.achievement = achievement;
	}
	
	@Override
	public void onResult(d qAchRet) {
		achievement.onAchievementsLoaded(qAchRet);
	}
}

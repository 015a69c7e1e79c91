package jp.co.melvinor.android.mhxr;

/**
 * One achievement entry, matched by achievementId when later loads arrive.
 */
class MTFPAchievement$MtAchievementBuffer {
	final MTFPAchievement achievement;
	
	MTFPAchievement$MtAchievementBuffer(MTFPAchievement achievement) {
		super();
		this.achievement = achievement;
	}
	
	/**
	 * State 0 is read as unlocked.
	 */
	int state;
	String achievementId;
}

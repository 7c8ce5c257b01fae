package ads;

/**
 * Implemented by the app: getReward(amount) runs with the reward's amount when a rewarded video
 * shown by AdsManager.showRewardedVideoAd(callback) grants it.
 */
public interface RewardCallback {
    void getReward(int amount);
}

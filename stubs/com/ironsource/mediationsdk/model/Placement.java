// Stand-in for the IronSource SDK's Placement: a placement name and its reward.
package com.ironsource.mediationsdk.model;

public class Placement {
	private final String name, rewardName;
	private final int rewardAmount;

	public Placement(String name, String rewardName, int rewardAmount) {
		this.name = name;
		this.rewardName = rewardName;
		this.rewardAmount = rewardAmount;
	}

	@Override
	public String toString() {
		return name + ": " + rewardAmount + " " + rewardName;
	}
}

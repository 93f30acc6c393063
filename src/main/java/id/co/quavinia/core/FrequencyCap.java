/*
 * Tracks a two-stage budget: a primary stage of 3 and a secondary stage of 5, plus a count of
 * successful consumptions and an attempt number set from outside. Callers decrement the active
 * stage, and tryConsume succeeds only once that stage reaches zero with attempts below 4. The
 * first success moves from primary to secondary, and each later one refills secondary. toString
 * and parse carry the state as a dash-separated string.
 */
package id.co.quavinia.core;

public class FrequencyCap {
	private boolean primaryAvailable ;
	private boolean secondaryUsed;
	private int primaryLeft;
	private int secondaryLeft;
	private int count;
	private int attempts;
	
	public FrequencyCap() {
		primaryAvailable = true;
		secondaryUsed = false;
		primaryLeft = 3;
		secondaryLeft = 5;
		count = 0;
		attempts = 0;
	}
	
	private FrequencyCap(boolean primaryAvailable, int primaryLeft, int count, int attempts,
			boolean secondaryUsed, int secondaryLeft) {
		super();
		this.primaryAvailable = primaryAvailable;
		this.primaryLeft = primaryLeft;
		this.count = count;
		this.attempts = attempts;
		this.secondaryUsed = secondaryUsed;
		this.secondaryLeft = secondaryLeft;
	}

	/**
	 * @return the primaryAvailable
	 */
	public boolean isPrimaryAvailable() {
		return primaryAvailable;
	}

	/**
	 * @return the secondaryUsed
	 */
	public boolean isSecondaryUsed() {
		return secondaryUsed;
	}

	/**
	 * @return the primaryLeft
	 */
	public int getPrimaryLeft() {
		return primaryLeft;
	}

	/**
	 * @return the secondaryLeft
	 */
	public int getSecondaryLeft() {
		return secondaryLeft;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return the attempts
	 */
	public int getAttempts() {
		return attempts;
	}

	/**
	 * @param attempts the attempts to set
	 */
	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}
	
	public boolean tryConsume() {
		// Example: after three decrementPrimary calls on a new cap with attempts at 2, this
		// returns true, switches to secondary and sets count to 1. Five decrementSecondary calls
		// later it succeeds again and refills secondaryLeft to 5.
		boolean available = (primaryAvailable == true && primaryLeft == 0 && attempts < 4) ||
				(secondaryUsed == true && secondaryLeft == 0 && attempts < 4);
		
		boolean switchPrimary = (primaryAvailable == true && primaryLeft == 0 && attempts < 4);

		boolean switchSecondary = (secondaryUsed == true && secondaryLeft == 0 && attempts < 4);
		
		if(switchPrimary) {
			primaryAvailable = false;
			secondaryUsed = true;
		}
		
		if(switchSecondary) {
			secondaryLeft = 5;
		}
		
		if(available) {
			count++;
		}
		
		return available;
	}
	
	/**
	 * @param primaryAvailable the primaryAvailable to set
	 */
	public void setPrimaryAvailable(boolean primaryAvailable) {
		this.primaryAvailable = primaryAvailable;
	}

	/**
	 * @param secondaryUsed the secondaryUsed to set
	 */
	public void setSecondaryUsed(boolean secondaryUsed) {
		this.secondaryUsed = secondaryUsed;
	}
	
	public void decrementPrimary() {
		if(isPrimaryAvailable()) {
			primaryLeft--;
		}
		// Clamped at zero so extra decrements leave the stage at its trigger value instead of
		// going below it.
		primaryLeft = primaryLeft < 0 ? 0 : primaryLeft;
	}

	public void decrementSecondary() {
		if(isSecondaryUsed()) {
			secondaryLeft--;
		}
		secondaryLeft = secondaryLeft < 0 ? 0 : secondaryLeft;
	}
	
	/**
	 * attempts is left unchanged, unlike the other fields.
	 */
	public void reset() {
		primaryAvailable = true;
		secondaryUsed = false;
		primaryLeft = 3;
		count = 0;
		secondaryLeft = 5;
	}

	@Override
	public String toString() {
		// parse reads the fields in this same order. Example: a new cap prints 1-3-0-0-0-5.
		return (primaryAvailable ? 1 : 0) + "-" + primaryLeft + "-" + count + "-" + attempts +
				"-" + (secondaryUsed ? 1 : 0) + "-" + secondaryLeft;
	}
	
	public static FrequencyCap parse(String frequencyCap) {
		// Expects six dash-separated integers; fewer parts or non-numeric text throw.
		boolean distribution = Integer.parseInt(frequencyCap.split("-")[0]) == 1;
		int distLeft = Integer.parseInt(frequencyCap.split("-")[1]);
		int count = Integer.parseInt(frequencyCap.split("-")[2]);
		int attempts = Integer.parseInt(frequencyCap.split("-")[3]);
		boolean secondary = Integer.parseInt(frequencyCap.split("-")[4]) == 1;
		int secondaryLeft = Integer.parseInt(frequencyCap.split("-")[5]);
		return new FrequencyCap(distribution, distLeft, count, attempts, secondary, secondaryLeft);
	}
}

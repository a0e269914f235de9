public interface GameTables {
	/**
	 * Each of the five arrays here is five entries long, so an index of 0 to 4 is valid for any of
	 * them.
	 */
	int[] periodsFast = { 21, 16, 12, 10, 8 };

	int[] periodsSlow = { 16, 12, 10, 8, 6 };

	/**
	 * Indexed by LevelScreen.stage, then by a pattern picked at random. Entry 0 picks the mole: 0
	 * is the npc, 1 to 3 are zombie variants 0 to 2, and -1 makes spawn fail. Entry 2 is the
	 * number of hits that finishes it.
	 */
	int[][][] patternTable = {
			{ { 1, 0, 1 } },
			{ { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { -1, 1, 1 } },
			{ { 1, 2, 1 }, { 1, 2, 1 }, { 3, 2, 1 } },
			{ { 1, 0, 1 } },
			{ { 1, 1, 1 }, { 1, 2, 1 }, { 1, 1, 1 }, { 1, 3, 1 }, { 1, 1, 1 }, { -1, 1, 1 } },
			{ { 1, 1, 1 }, { 1, 2, 1 }, { 0, 1, 1 }, { 1, 3, 1 }, { 1, 3, 1 }, { -1, 1, 1 }, { 1, 3, 1 } },
			{ { 3, 1, 1 }, { 1, 2, 1 }, { 3, 1, 1 }, { 3, 2, 1 }, { 0, 1, 1 }, { 1, 1, 1 }, { -1, 1, 1 }, { 1, 3, 1 } },
			{ { 1, 0, 1 } },
			{ { 2, 1, 1 }, { 1, 1, 1 }, { 0, 1, 1 }, { 3, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 }, { 2, 1, 1 }, { -1, 1, 1 } },
			{ { 1, 1, 1 }, { 0, 2, 1 }, { 1, 1, 1 }, { 1, 3, 1 }, { 1, 1, 1 }, { 1, 2, 1 }, { 1, 3, 1 } },
			{ { 1, 1, 1 }, { 3, 2, 1 }, { 0, 1, 1 }, { 3, 1, 1 }, { 3, 1, 1 }, { 1, 1, 1 }, { -1, 1, 1 }, { 1, 3, 1 } },
			{ { 1, 0, 1 } },
			{ { 0, 1, 1 }, { 2, 1, 1 }, { 1, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 }, { 2, 1, 1 }, { 1, 1, 1 },
					{ 2, 1, 1 }, { 3, 1, 1 } },
			{ { 1, 1, 1 }, { 1, 2, 1 }, { 1, 1, 1 }, { 1, 3, 1 }, { -1, 1, 1 }, { 1, 2, 1 }, { 1, 1, 1 }, { 0, 3, 1 } },
			{ { 3, 1, 1 }, { 1, 2, 1 }, { 3, 1, 1 }, { 3, 1, 1 }, { -1, 1, 1 }, { 3, 3, 1 } },
			{ { 1, 0, 1 } },
			{ { 2, 1, 1 }, { 0, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { -1, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 }, { 2, 1, 1 },
					{ 3, 1, 1 } },
			{ { 1, 1, 1 }, { 0, 2, 1 }, { 1, 1, 1 }, { 1, 3, 1 }, { -1, 1, 1 }, { 1, 2, 1 }, { 1, 1, 1 }, { 1, 3, 1 } },
			{ { 3, 1, 1 }, { 3, 2, 1 }, { 1, 1, 1 }, { 3, 1, 1 }, { -1, 1, 1 }, { 3, 3, 1 }, { 0, 2, 1 }, { 3, 1, 1 },
					{ 3, 1, 1 } },
			{ { 1, 0, 1 } },
			{ { 2, 1, 1 }, { 2, 1, 1 }, { 0, 1, 1 }, { 2, 1, 1 }, { 3, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 },
					{ 2, 1, 1 } },
			{ { 3, 0, 1 } }
	};

	/**
	 * Indexed by LevelScreen.getStageType(). In a challenge the trophy drops only when the stage kill
	 * count equals this exactly.
	 */
	int[]	targetHits	= Init.initTargetHits();

	int[]	waitTimes	= Init.initWaitTimes();

	/**
	 * Holds the table builders outside the interface: the host runs no static interface methods.
	 */
	final class Init {
	static int[] initTargetHits() {
		int[] targetHitsTable = {
			150, 135, 125, 120, 110, 100, 95, 90, 85, 0, 80, 76, 72, 0
		};
		return new int[]{8, 17, 27, 37, 40};
	}

	static int[] initWaitTimes() {
		int[] waitTimesTable = {
			20, 20, 20, 20, 20
		};
		return new int[]{5, 10, 15, 18, 20, 25, 28, 30, 35, 50, 38, 40, 45, 1000};
	}
	}

	int[]	scoreThresholds		= { 500, 800, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 9000, 5000, 6000, 7000, 0 };

	int[]	stepSizes			= { 50, 50, 50, 50, 50 };

	int[]	stageOffsets		= { 1, 3, 6, 9, 12 };

	/**
	 * Split into quarters for the three wave slots; 1500 gives 375, 750 and 1125.
	 */
	int[]	bonusThresholds		= { 1500, 2000, 2500, 3000, 3500 };

	/**
	 * Indexed by LevelScreen.stage; values are enemy animation indices. A repeated value weights
	 * the random pick, so {6, 6, 6, 7} yields 6 three times in four.
	 */
	int[][] waveTypes			= { { 4, 5 }, { 4, 5 }, { 4, 5 }, { 4, 5 }, { 4, 5 }, { 6, 6, 6, 7 }, { 6, 6, 6, 7 },
		{ 6, 6, 6, 7 }, { 6, 6, 6, 7 }, { 8, 8, 8, 9 }, { 8, 8, 8, 9 }, { 8, 8, 8, 9 }, { 8, 8, 8, 9 },
		{ 12, 12, 12, 13 }, { 12, 12, 12, 13 }, { 12, 12, 12, 13 }, { 12, 12, 12, 13 }, { 13, 13, 13, 11 },
		{ 13, 13, 13, 11 }, { 13, 13, 13, 11 }, { 13, 13, 13, 11 }, { 13, 13, 13, 11 }
	};
}

public interface GameTables {
	/**
	 * Each of the five arrays here is five entries long, so an index of 0 to 4 is valid for any of
	 * them.
	 */
	int[] storySpawnPeriods = { 21, 16, 12, 10, 8 };

	int[] rankingSpawnPeriods = { 16, 12, 10, 8, 6 };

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
	int[]	targetHits	= { 8, 17, 27, 37, 40 };

	int[]	shotBudgets	= { 5, 10, 15, 18, 20, 25, 28, 30, 35, 50, 38, 40, 45, 1000 };

	int[]	weaponPrices		= { 500, 800, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 9000, 5000, 6000, 7000, 0 };

	int[]	comboTimeouts			= { 50, 50, 50, 50, 50 };

	int[]	gaugeDrains		= { 1, 3, 6, 9, 12 };

	/**
	 * The gauge that clears a stage. A quarter, a half and three quarters of it are where the three
	 * item drops come; 1500 gives 375, 750 and 1125.
	 */
	int[]	clearGauges		= { 1500, 2000, 2500, 3000, 3500 };

	/**
	 * Indexed by LevelScreen.stage; values are item icon animations, 4 plus the item type. A
	 * repeated value weights the random pick, so {6, 6, 6, 7} yields 6 three times in four.
	 */
	int[][] itemDrops			= { { 4, 5 }, { 4, 5 }, { 4, 5 }, { 4, 5 }, { 4, 5 }, { 6, 6, 6, 7 }, { 6, 6, 6, 7 },
		{ 6, 6, 6, 7 }, { 6, 6, 6, 7 }, { 8, 8, 8, 9 }, { 8, 8, 8, 9 }, { 8, 8, 8, 9 }, { 8, 8, 8, 9 },
		{ 12, 12, 12, 13 }, { 12, 12, 12, 13 }, { 12, 12, 12, 13 }, { 12, 12, 12, 13 }, { 13, 13, 13, 11 },
		{ 13, 13, 13, 11 }, { 13, 13, 13, 11 }, { 13, 13, 13, 11 }, { 13, 13, 13, 11 }
	};
}

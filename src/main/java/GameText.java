/**
 * Holds the game's fixed display text as static strings and arrays: the instruction screen, round
 * and result labels, menu entries, table headers and in-game messages. Nothing is computed except
 * the upper-case round names, which are built once when the class initializes. Other code reads
 * the fields directly, or through getInstructionLines for the instruction screen.
 */
public final class GameText {
	
	/**
	 * One entry per display line, already broken to length and upper-cased, with empty strings
	 * giving the blank lines between sections. getInstructionLines returns this same array, so a
	 * change made to an element through it is seen by every later caller.
	 */
	private static String[] instructionLines = new String[] {
		     "CONTROLS:",
		     "",
		     "",
		     "- USE CURSOR TO MOVE AND",
		     "'FIRE' TO TAKE ACTION.",
		     "- PRESS THE RIGHT SOFTKEY",
		     "TO ACCEPT.",
		     "- PRESS THE LEFT SOFTKEY",
		     "TO GO BACK.",
		     "- PRESS THE 9 OR HASH KEY",
		     "TO TURN SOUND ON/OFF.",
		     "- PRESS THE 7 OR STAR KEY",
		     "TO CANCEL THE GAME.",
		     "",
		     "",
		     "INTRODUCTION:", 
		     "", 
		     "", 
		     "WORLD PENALTIES 2010", 
		     "IS THE BEST AND MOST", 
		     "REALISTIC PENALTY", 
		     "SHOOT-OUT SIMULATOR", 
		     "FOR YOUR MOBILE.", 
		     "YOU CAN COMPETE IN", 
		     "FRIENDLIES BETWEEN 2", 
		     "TEAMS WHICH YOU CAN", 
		     "PICK OR COMPETE IN", 
		     "THE WORLD CUP.", 
		     "AFTER YOU HAVE", 
		     "CHOSEN YOUR SQUAD,", 
		     "YOU SHOULD PICK YOUR", 
		     "PLAYERS, BEARING", 
		     "IN MIND THEIR", 
		     "CHARACTERISTICS.",
		     "BEFORE YOU START, YOU WILL",
		     "BE ABLE TO PICK WHICH OF",
		     "YOUR PLAYERS ARE BEST",
		     "SUITED FOR THE GAME AT",
		     "HAND, MAKING CHANGES IF",
		     "YOU WISH TO INCREASE YOUR",
		     "CHANCES OF SUCCESS BY",
		     "CHOOSING YOUR MOST SKILLED",
		     "ONES.",
		     "",
		     "DURING THE PENALTY",
		     "SHOOT-OUT YOU WILL FIRST",
		     "HAVE TO VARY THE DIRECTION",
		     "AND ANGLE OF YOUR SHOT",
		     "USING THE CURSOR AND THE",
		     "'FIRE' KEY. A CONFIDENT",
		     "AND ACCURATE CURL OF YOUR",
		     "SHOT, FOLLOWED BY A",
		     "MEASURABLE DEGREE OF",
		     "STRENGTH APPLIED TO IT",
		     "WILL ALLOW YOU TO SHOOT",
		     "WITH AS MUCH POWER AS YOU",
		     "THINK IS NEEDED IN ANY",
		     "DIRECTION OF YOUR CHOICE.",
		     "",
		     "WHEN YOU HAVE TO PLAY AS",
		     "THE GATEKEEPER AGAINST",
		     "AN ADVERSARY WHO WILL",
		     "TAKE A SHOT, AFTER YOU",
		     "HEAR THE WHISTLE YOU WILL",
		     "HAVE TO DECIDE QUICKLY", 
		     "WHICH WAY TO DIVE BY", 
		     "USING YOUR CURSOR. YOU", 
		     "CAN DIVE BEFORE OR AFTER",
		     "HE TAKES THE SHOT, SO YOU", 
		     "WILL HAVE TO GUESS WHICH", 
		     "WAY THE BALL WILL BE",
		     "LAUNCHED.",
		     "",
		     "IN COMPETITION MODE,", 
		     "YOUR CLUB AND THE OTHER", 
		     "TEAMS ARE ALL ARRAYED IN", 
		     "A PENALTY TOURNAMENT",
		     "WHERE YOU MUST CLIMB THE", 
		     "RANKS ALL THE WAY UP TO", 
		     "A FINAL MATCH BETWEEN YOU", 
		     "AND THE MOST HARDENED", 
		     "TEAM TO BEST ALL THE", 
		     "OTHERS.", 
		     "", 
		     "GOOD LUCK !", 
		     "", 
		     "", 
		     "'NORTHWIND' AND THE NORTHWIND LOGO", 
		     "ARE TRADEMARKS OF NORTHWIND", 
		     "INC. PUBLISHED BY",
		     "NORTHWIND UNDER LICENSE FROM",
		     "ORCHARD SOFTWORKS.",
		     "",
		     "ORCHARD SOFTWORKS",
		     "COPYRIGHT 2010",
		     "WWW.ORCHARDSOFT.EXAMPLE",
		     "", 
		     "TERMS OF USE AT",
		     "WWW.NORTHWIND.EXAMPLE",
		     "<HTTP://WWW.NORTHWIND.EXAMPLE>",
		     "",
		     "FOR SUPPORT CONTACT",
		     "SUPPORT@NORTHWIND.EXAMPLE",
		     "",
		};
	
	static final String cupTitle = "World Cup";
	/**
	 * This label and the other non-final labels around it are reused by roundNames,
	 * roundNamesUpper, resultMessages and menuItems. Static initializers run in textual order, and
	 * an initializer may not refer by simple name to a field declared later, so these declarations
	 * must stay above the arrays that use them.
	 */
	private static String friendlyLabel = "Friendly";
	static final String qualificationLabel = "Qualification";
	private static String firstRoundLabel = "First Round";
	private static String semiFinalLabel = "Semi final";
	private static String runnersUpLabel = "Runners Up !";
	private static String championsLabel = "Champions !";
	/**
	 * Indices 0 to 4 name the cup rounds in order from first round to final, and index 5 holds the
	 * friendly label.
	 */
	static final String[] roundNames = {
			firstRoundLabel,
			"Last 16",
			"Quarter Finals",
			semiFinalLabel,
			"Final",
			friendlyLabel
	};
	
	/**
	 * This array matches roundNames only at indices 0 to 3. Indices 4 and 5 hold the runners-up
	 * and champions labels instead of Final and Friendly, so the two arrays do not line up by
	 * index past 3.
	 */
	static final String[] roundNamesUpper = {
			firstRoundLabel.toUpperCase(),
			"LAST 16",
			"QUARTER FINALS",
			semiFinalLabel.toUpperCase(),
			runnersUpLabel.toUpperCase(),
			championsLabel.toUpperCase()
	};
	
	static final String versusLabel = "Vs";
	static final String resultLabel  = "Result";

	/**
	 * Six outcomes in pairs: qualified or eliminated, champions or runners-up, won or lost. The
	 * middle pair reuses the labels declared above.
	 */
	static final String[] resultMessages = {
		"Qualified !", 
		"Eliminated !",
		championsLabel,
		runnersUpLabel,
		"You Won !",
		"You Lost !"
	};

	static final String cupFinalLabel = "Cup final";

	static final String[] victoryMessage = {
		"Congratulations !", 
		"",
		"have won", 
		"The World Cup."
	};

	static final String chooseTeamPrompt = "Choose your team";
	static final String chooseOpponentPrompt = "Choose opponent";
	static final String choosePlayersPrompt = "Choose players";
	static final String teamsLabel = "Teams";
	static final String teamLabel = "Team";
	static final String substitutesLabel = "Substitutes";

	/**
	 * Seven column headers; the first contains a non-ASCII character, so it depends on the source
	 * file being compiled with the right encoding.
	 */
	static final String[] statHeaders = {
			"Nº", "NAME", "DEM", "QTY", "SPD", "STR", "MOR"
	};
	
	static final String[] tableHeaders = {
			"P.", "TEAM", "QUALIFICATION"
	};

	static final String[] positionLabels = {
			"GKP","DEF","MID","FWD"
	};

	static final String pressToStartPrompt = "Press to start";
	static final String gameOverMessage = "Game over!";

	static final String warningTitle = "Warning !";
	/**
	 * Unlike most prompts here this one is not final, and it ends with a space so that anything
	 * appended to it stays separated.
	 */
	static String cancelGamePrompt = "CANCEL THE GAME? ";

	static final String infoTitle = "Info";
	static final String shotAngleHint = "Use cursor up down to change the shot angle";
	static final String fireHint = "Press 'fire' when you are ready and select a direction with cursor";

	/**
	 * This message ends with a space and exclamation begins with one, so text joined between them
	 * keeps its spacing.
	 */
	static final String greatSaveMessage = "Great save ";

	static final String exclamation = " !";
	static final String goalMessage = "GOOOOAAALL !!!";
	static final String postMessage = "Post !";
	static final String barMessage = "Off the bar !";
	static final String cornerMessage = "Corner !";
	static final String outMessage = "Out !";
	
	/** Gets the instruction lines.
	 * @return the instruction lines
	 */
	public static String[] getInstructionLines() {
		return instructionLines;
	}




	/**
	 * Not final, like cancelGamePrompt and menuItems, so it can be reassigned at run time.
	 */
	static String pausedMessage = "Game Paused, press fire to continue.";

	static final String instructionsLabel = "Instructions";

	static final String soundOnLabel = "Sound on";
	static final String soundOffLabel = "Sound off";
	static final String volumeLabel = "Volume ";

	/**
	 * Five entries, the first and fourth reusing the friendly and instructions labels. As a
	 * non-final static array, both the reference and its elements can be replaced at run time.
	 */
	static String[] menuItems = new String[] { friendlyLabel, "Championship", "Options", instructionsLabel, "Exit" };

	/**
	 * Of the three entries, only the last has fixed text; the first two are empty here.
	 */
	static final String[] optionItems = new String[] { "", "", "Back" };
	
	/**
	 * Every member is static, so an instance carries no state.
	 */
	public GameText() {
	}

}

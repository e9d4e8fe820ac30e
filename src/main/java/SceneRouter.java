/**
 * Loads and frees the images, level data and platform state that each numbered game state needs.
 * changeState prepares a state, and unloadState frees what a state used and always ends with a
 * garbage collection. States 6 and 63 build a BattleScene as both playerCar and
 * currentCarController, 62 does the same with a Scoreboard, and 620 and 630 drop those scenes and
 * their images. Each scene build follows one order: construct, set loader progress, load images,
 * onEnter, fill and lay out the menu and catapult, switch the controller, then finish loading.
 */
public final class SceneRouter
{
	static RaceGame game;

	public static void changeState(int nextState)
	{
		switch (nextState)
		{
		case 1:
			LevelData.load(true);
			ImageLoader.loadImage((byte)2);
			ImageLoader.loadAll();
			MenuScreen.loadFonts();
			break;
		case 2:
			RaceGame.platform.setActive(true);
			ImageLoader.loadImage((byte)3);
			ImageLoader.loadImage((byte)6);
			ImageLoader.loadImage((byte)4);
			ImageLoader.loadImage((byte)5);
			ImageLoader.loadImage((byte)64);
			break;
		case 3:
			RaceGame.platform.setActive(true);
			ImageLoader.loadImage((byte)7);
			ImageLoader.loadImage((byte)10);
			ImageLoader.loadImage((byte)11);
			// Image ids 14 to 45 load as one block, here and in state 5.
			for (byte b = 14; b < 46; b++) {
				ImageLoader.loadImage(b);
			}
			LevelData.loadAll();
			break;
		case 4:
			RaceGame.platform.setActive(true);
			ImageLoader.loadImage((byte)3);
			ImageLoader.loadImage((byte)7);
			ImageLoader.loadImage((byte)12);
			ImageLoader.loadImage((byte)13);
			break;
		case 5:
			RaceGame.platform.setActive(true);
			for (byte b = 14; b < 46; b++) {
				ImageLoader.loadImage(b);
			}
			ImageLoader.loadImage((byte)46);
			ImageLoader.loadImage((byte)47);
			break;
		case 6:  // load battle scene
			RaceGame.platform.setActive(false);
			ImageLoader.releaseImage((byte)3);
			ImageLoader.releaseImage((byte)7);
			ImageLoader.releaseImage((byte)12);
			ImageLoader.releaseImage((byte)13);
			ImageLoader.releaseImage((byte)10);
			ImageLoader.releaseImage((byte)11);
			for (byte b = 14; b < 46; b++) {
				// The ids equal to the current level number and player index stay loaded; the rest
				// of 14 to 45 are freed before the new scene is allocated.
				if (b != RaceGame.levelNumber && b != RaceGame.playerIndex) {
					ImageLoader.releaseImage(b);
				}
			}
			System.gc();
			game.playerCar = new BattleScene(game);
			// The amount added equals the number of loadImage calls that follow: 24 - 10 here for
			// fourteen, 7 in state 63 and 3 in state 62.
			ImageLoader.setProgress(game.playerCar.hudTop + game.playerCar.hudHeight + 24 - 10);
			RaceGame.platform.reset();
			ImageLoader.loadImage((byte)54);
			ImageLoader.loadImage((byte)52);
			ImageLoader.loadImage((byte)51);
			ImageLoader.loadImage((byte)50);
			ImageLoader.loadImage((byte)9);
			ImageLoader.loadImage((byte)55);
			ImageLoader.loadImage((byte)53);
			ImageLoader.loadImage((byte)60);
			ImageLoader.loadImage((byte)48);
			ImageLoader.loadImage((byte)62);
			ImageLoader.loadImage((byte)58);
			ImageLoader.loadImage((byte)57);
			ImageLoader.loadImage((byte)61);
			ImageLoader.loadImage((byte)56);
			// onEnter creates levelMenu and catapult, so it must come before their use below.
			game.playerCar.onEnter();
			game.playerCar.levelMenu.setEntries(9, RaceGame.rivals, 0);
			game.playerCar.levelMenu.layout();
			game.playerCar.catapult.setContestants(0, RaceGame.contestants, RaceGame.slotIds[1]);
			game.playerCar.catapult.layout();
			game.currentCarController = game.playerCar;
			ImageLoader.finishLoading();
			break;
		case 7:
			RaceGame.platform.setActive(true);
			break;
		case 8:
			RaceGame.platform.setActive(false);
			ImageLoader.loadImage((byte)3);
			ImageLoader.loadImage((byte)7);
			ImageLoader.loadImage((byte)12);
			ImageLoader.loadImage((byte)64);
			ImageLoader.loadImage((byte)11);
			LevelData.prepare();
			break;
		case 62:  // load scoreboard
			// currentState is -1 while the scene is built and 6 once it is ready.
			RaceGame.currentState = -1;
			game.scoreboard = new Scoreboard(game);
			ImageLoader.setProgress(game.scoreboard.hudTop + game.scoreboard.hudHeight + 3);
			ImageLoader.loadImage((byte)49);
			ImageLoader.loadImage((byte)63);
			ImageLoader.loadImage((byte)59);
			game.scoreboard.onEnter();
			game.scoreboard.levelMenu.setEntries(8, RaceGame.contestants, 0);
			game.scoreboard.levelMenu.layout();
			// Level ids cycle through indexes 1 to 5 with the round count.
			game.scoreboard.catapult.setContestants(0, RaceGame.rivals, LevelData.levelIds[game.roundCount % 5 + 1]);
			game.scoreboard.catapult.layout();
			game.currentCarController = game.scoreboard;
			ImageLoader.finishLoading();
			RaceGame.currentState = 6;
			break;
		case 63:  // reload battle scene
			RaceGame.currentState = -1;
			game.playerCar = new BattleScene(game);
			ImageLoader.setProgress(game.playerCar.hudTop + game.playerCar.hudHeight + 7);
			ImageLoader.loadImage((byte)60);
			ImageLoader.loadImage((byte)48);
			ImageLoader.loadImage((byte)62);
			ImageLoader.loadImage((byte)58);
			ImageLoader.loadImage((byte)57);
			ImageLoader.loadImage((byte)61);
			ImageLoader.loadImage((byte)56);
			game.playerCar.onEnter();
			game.playerCar.levelMenu.setEntries(9, RaceGame.rivals, 0);
			game.playerCar.levelMenu.layout();
			game.playerCar.catapult.setContestants(0, RaceGame.contestants, RaceGame.slotIds[game.roundCount % 5 + 1]);
			game.playerCar.catapult.layout();
			game.currentCarController = game.playerCar;
			ImageLoader.finishLoading();
			RaceGame.currentState = 6;
			break;
		case 620:  // release battle scene
			RaceGame.currentState = -1;
			// Both scene references are cleared before the images are freed and memory is
			// collected.
			game.currentCarController = game.playerCar = null;
			ImageLoader.releaseImage((byte)60);
			ImageLoader.releaseImage((byte)48);
			ImageLoader.releaseImage((byte)62);
			ImageLoader.releaseImage((byte)58);
			ImageLoader.releaseImage((byte)57);
			ImageLoader.releaseImage((byte)61);
			ImageLoader.releaseImage((byte)56);
			System.gc();
			break;
		case 630:  // release scoreboard
			RaceGame.currentState = -1;
			game.currentCarController = game.scoreboard = null;
			ImageLoader.releaseImage((byte)49);
			ImageLoader.releaseImage((byte)63);
			ImageLoader.releaseImage((byte)59);
			System.gc();
			break;
		}
	}

	public static void unloadState(int state) {
		switch (state)
		{
		case 2:
			ImageLoader.releaseImage((byte)6);
			ImageLoader.releaseImage((byte)4);
			ImageLoader.releaseImage((byte)5);
			break;
		case 3:
			LevelData.clear();
			break;
		case 4:
			RaceGame.platform.flush();
			break;
		case 5:
			ImageLoader.releaseImage((byte)46);
			ImageLoader.releaseImage((byte)47);
			break;
		// Frees the battle and scoreboard images together, including 49, 63 and 59 that only state
		// 62 loads.
		case 6:
			ImageLoader.releaseImage((byte)54);
			ImageLoader.releaseImage((byte)60);
			ImageLoader.releaseImage((byte)48);
			ImageLoader.releaseImage((byte)49);
			ImageLoader.releaseImage((byte)62);
			ImageLoader.releaseImage((byte)63);
			ImageLoader.releaseImage((byte)58);
			ImageLoader.releaseImage((byte)52);
			ImageLoader.releaseImage((byte)51);
			ImageLoader.releaseImage((byte)50);
			ImageLoader.releaseImage((byte)57);
			ImageLoader.releaseImage((byte)59);
			ImageLoader.releaseImage((byte)61);
			ImageLoader.releaseImage((byte)56);
			ImageLoader.releaseImage((byte)9);
			ImageLoader.releaseImage((byte)55);
			ImageLoader.releaseImage((byte)53);
			RaceGame.platform.release();
			break;
		case 7:
			ImageLoader.releaseImage((byte)2);
			RaceGame.sound.releasePlayer(0);
			break;
		case 8:
			LevelData.unloadAll();
			RaceGame.platform.flush();
			break;
		}
		// Runs for every state, including states with no case.
		System.gc();
	}
}

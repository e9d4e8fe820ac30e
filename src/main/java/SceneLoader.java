/**
 * Requests and frees images and data per game state. switchScene prepares the incoming state and,
 * for 6, 62 and 63, also builds a penalty scene, sets up its players and makes it current.
 * releaseScene frees what the outgoing state held. Cases 620 and 630 drop the aiming and shooting
 * scenes and unload exactly the images that 63 and 62 request. The static game field must be set
 * before any case that builds or drops a scene.
 */
public final class SceneLoader {
    //loads and unloads scene resources

    static RaceGame game;

    /**
     * Work is picked by the incoming state number, and unknown values do nothing. Images are
     * requested by id through Assets.image, whose return value is not used here.
     */
    public static void switchScene(int nextState) {
        switch (nextState) {
            case 1:
                LevelData.init(true);
                Assets.image((byte) 2);
                Assets.loadCommon();
                MenuView.loadFonts();
                break;

            case 2:
                // States 2 to 5 and 7 turn the menu buffer on; states 6 and 8 turn it off.
                RaceGame.menu.setBufferEnabled(true);
                Assets.image((byte) 3);
                Assets.image((byte) 6);
                Assets.image((byte) 4);
                Assets.image((byte) 5);
                Assets.image((byte) 66);
                break;

            case 3:
                RaceGame.menu.setBufferEnabled(true);
                Assets.image((byte) 7);
                Assets.image((byte) 10);
                Assets.image((byte) 11);
                // Covers ids 15 to 46, 32 images; a byte counter is enough because the bound is
                // 47.
                for (byte i = 15; i < 47; i++) {
                    Assets.image(i);
                }
                LevelData.loadTeams();
                break;

            case 4:
                RaceGame.menu.setBufferEnabled(true);
                Assets.image((byte) 3);
                Assets.image((byte) 7);
                Assets.image((byte) 12);
                Assets.image((byte) 13);
                break;

            case 5:
                RaceGame.menu.setBufferEnabled(true);
                for (byte i = 15; i < 47; i++) {
                    Assets.image(i);
                }
                Assets.image((byte) 47);
                Assets.image((byte) 48);
                break;

            case 6:
                // Entering the match frees the menu and team images and collects garbage before
                // the aiming-scene load.
                RaceGame.menu.setBufferEnabled(false);
                Assets.unload((byte) 3);
                Assets.unload((byte) 7);
                Assets.unload((byte) 12);
                Assets.unload((byte) 13);
                Assets.unload((byte) 10);
                Assets.unload((byte) 11);
                for (byte i = 15; i < 47; i++) {
                    // Keeps the two images whose ids equal RaceGame.playerTeam and opponentTeam. All
                    // other ids from 15 to 46 are dropped.
                    if (i != RaceGame.playerTeam && i != RaceGame.opponentTeam) {
                        Assets.unload(i);
                    }
                }
                System.gc();

                // The scene must exist before loadLevel because its part counts size the call; the
                // constant adds 24 - 10 = 14.
                game.aimingScene = new AimingScene(game);
                Assets.loadLevel(game.aimingScene.keeperPartCount + game.aimingScene.kickerPartCount + 24 - 10);

                RaceGame.menu.createTeamLabels();
                // All images are requested before initialize, which fetches ids 50, 55, 58 to 60
                // and 62 to 64 for its sprites and meters.
                Assets.image((byte) 56);
                Assets.image((byte) 14);
                Assets.image((byte) 54);
                Assets.image((byte) 53);
                Assets.image((byte) 52);
                Assets.image((byte) 50);
                Assets.image((byte) 9);
                Assets.image((byte) 57);
                Assets.image((byte) 55);
                Assets.image((byte) 62);
                Assets.image((byte) 49);
                Assets.image((byte) 64);
                Assets.image((byte) 60);
                Assets.image((byte) 59);
                Assets.image((byte) 63);
                Assets.image((byte) 58);

                game.aimingScene.initialize();

                // Keeper and kicker exist only after initialize; each setState is followed by
                // refresh. The first kicker uses slotIds[1].
                game.aimingScene.keeper.setState(9, RaceGame.opponentSquad, 0);
                game.aimingScene.keeper.refresh();
                game.aimingScene.kicker.setState(0, RaceGame.squad, RaceGame.slotIds[1]);
                game.aimingScene.kicker.refresh();

                game.currentScene = game.aimingScene;

                Assets.finishLoading();
                break;

            case 7:
                RaceGame.menu.setBufferEnabled(true);
                break;

            case 8:
                RaceGame.menu.setBufferEnabled(false);
                Assets.image((byte) 3);
                Assets.image((byte) 7);
                Assets.image((byte) 12);
                Assets.image((byte) 66);
                Assets.image((byte) 11);
                LevelData.loadTable();
                break;

            case 62:
                // currentState stays at -1 while the scene is rebuilt and becomes 6 once loading
                // finishes.
                RaceGame.currentState = -1;

                game.shootingScene = new ShootingScene(game);
                // The added 3 equals the number of image requests that follow.
                Assets.loadLevel(game.shootingScene.keeperPartCount + game.shootingScene.kickerPartCount + 3);

                Assets.image((byte) 51);
                Assets.image((byte) 65);
                Assets.image((byte) 61);

                game.shootingScene.initialize();

                game.shootingScene.keeper.setState(8, RaceGame.squad, 0);
                game.shootingScene.keeper.refresh();
                // roundCount % 5 + 1 cycles lineup indices 1 to 5, e.g. round 7 takes index 3.
                game.shootingScene.kicker.setState(0, RaceGame.opponentSquad, LevelData.awayLineup[game.roundCount % 5 + 1]);
                game.shootingScene.kicker.refresh();

                game.currentScene = game.shootingScene;

                Assets.finishLoading();
                RaceGame.currentState = 6;
                break;

            case 63:
                RaceGame.currentState = -1;

                game.aimingScene = new AimingScene(game);
                // Here the constant is 7, the number of image requests that follow.
                Assets.loadLevel(game.aimingScene.keeperPartCount + game.aimingScene.kickerPartCount + 7);

                Assets.image((byte) 62);
                Assets.image((byte) 49);
                Assets.image((byte) 64);
                Assets.image((byte) 60);
                Assets.image((byte) 59);
                Assets.image((byte) 63);
                Assets.image((byte) 58);

                game.aimingScene.initialize();

                game.aimingScene.keeper.setState(9, RaceGame.opponentSquad, 0);
                game.aimingScene.keeper.refresh();
                // Uses the same 1-to-5 cycle as the shooting kicker, this time indexing slotIds.
                game.aimingScene.kicker.setState(0, RaceGame.squad, RaceGame.slotIds[game.roundCount % 5 + 1]);
                game.aimingScene.kicker.refresh();

                game.currentScene = game.aimingScene;

                Assets.finishLoading();
                RaceGame.currentState = 6;
                break;

            case 620:
                RaceGame.currentState = -1;

                // Both references are cleared, so the scene is no longer reachable from game
                // before its images are unloaded.
                game.aimingScene = null;
                game.currentScene = null;

                Assets.unload((byte) 62);
                Assets.unload((byte) 49);
                Assets.unload((byte) 64);
                Assets.unload((byte) 60);
                Assets.unload((byte) 59);
                Assets.unload((byte) 63);
                Assets.unload((byte) 58);

                System.gc();
                break;

            case 630:
                RaceGame.currentState = -1;

                game.shootingScene = null;
                game.currentScene = null;

                Assets.unload((byte) 51);
                Assets.unload((byte) 65);
                Assets.unload((byte) 61);

                System.gc();
                break;

            default:
                break;
        }
    }

    /**
     * Case 6 frees the aiming images and also ids 51, 61 and 65 requested for the shooting scene.
     * Every path, default included, ends in System.gc().
     */
    public static void releaseScene(int oldState) {
        switch (oldState) {
            case 2:
                Assets.unload((byte) 6);
                Assets.unload((byte) 4);
                Assets.unload((byte) 5);
                break;
            case 3:
                LevelData.releaseTeams();
                break;
            case 4:
                RaceGame.menu.freeTableImage();
                break;
            case 5:
                Assets.unload((byte) 47);
                Assets.unload((byte) 48);
                break;
            case 6:
                Assets.unload((byte) 56);
                Assets.unload((byte) 62);
                Assets.unload((byte) 14);
                Assets.unload((byte) 49);
                Assets.unload((byte) 51);
                Assets.unload((byte) 64);
                Assets.unload((byte) 65);
                Assets.unload((byte) 60);
                Assets.unload((byte) 54);
                Assets.unload((byte) 53);
                Assets.unload((byte) 52);
                Assets.unload((byte) 59);
                Assets.unload((byte) 61);
                Assets.unload((byte) 50);
                Assets.unload((byte) 63);
                Assets.unload((byte) 58);
                Assets.unload((byte) 9);
                Assets.unload((byte) 57);
                Assets.unload((byte) 55);
                RaceGame.menu.releaseMatchScreen();
                break;
            case 7:
                Assets.unload((byte) 2);
                RaceGame.sound.releasePlayer(0);
                break;
            case 8:
                LevelData.releaseTable();
                RaceGame.menu.freeTableImage();
                break;
            default:
                break;
        }
        System.gc();
    }
}

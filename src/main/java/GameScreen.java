/*
 * Runs the whole game display as one full-screen MIDP Canvas whose behaviour is chosen by the
 * static byte state. Each paint call advances frameCounter, steps any running fade, draws or
 * queues the current state's screen and any popup overlay (bubble, talk or list), then flushes the
 * RenderQueue in one pass. keyPressed normalises key codes, lets an open overlay take the key, and
 * otherwise dispatches by state, usually calling setState to the loading state 1 and
 * GameMain.scheduleTask. Most fields are static, so other classes can call setState,
 * startBubbleText, startTalk, startList and the menu action hooks without holding an instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
	static boolean running = true;

	/**
	 * Switches to full-screen mode and publishes this object as instance before building GameMain,
	 * the MusicPlayer and the PayPoint drawn in state 99.
	 */
	public GameScreen() {
		this.setFullScreenMode(true);
		instance = this;
		primaryGame = new GameMain();
		new MusicPlayer();
		bubble = new PayPoint();
	}

	/**
	 * Stores g in gfx so clearScreen and the state drawers use the same context, and resets the
	 * clip to the fixed 240x320 area each frame. Direct gfx drawing happens at once, while
	 * RenderQueue items are drawn only at flushQueue near the end, so direct backgrounds such as
	 * clearScreen end up beneath queued items.
	 */
	protected final void paint(Graphics g) {
		gfx = g;
		g.setClip(0, 0, WIDTH, HEIGHT);
		gfx.setFont(font);
		// Incremented once per paint; every blink, wobble and dot animation below is derived from
		// it, so animation speed follows the repaint rate.
		++frameCounter;
		GameMain.tickFlash();

		// With 15 entries in fadeAlphas a fade lasts 15 paints. Mode 1 reads the table from the
		// last entry back to the first, other modes from first to last. On the 15th paint
		// fadeIndex reaches 15 and wraps to 0, and the local i, reused here as a done flag,
		// becomes 1, so state takes pendingState and fading stops.
		if(fading) {
			int i = fadeAlphas[transitionMode == 1 ? fadeAlphas.length - 1 - fadeIndex : fadeIndex];
			RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, i, 8000);
			if(++fadeIndex >= fadeAlphas.length) {
				fadeIndex = 0;
				i = 1;
			} else {
				i = 0;
			}

			if(i != 0) {
				state = pendingState;
				fading = false;
				fadeIndex = 0;
			}
		}

		switch(state){
			case 1:
				// State 1 only covers the area and counts; its loading text is drawn after
				// flushQueue at the end of paint so it sits above everything queued.
				RenderQueue.queueRect(0, 0, 800, 480, true, (byte)0, 0, 0);
				++stateTimer;
				break;
			case 2: {
				// Entry 0 is MapView.scrollY rather than a fixed offset, so the first title frame
				// is shifted by the scroll position. After that logoStep climbs to 8 and stays
				// there, so the logo settles at offset 60.
				int[] bobOffsets = new int[]{MapView.scrollY, -90, -40, -6, 35, 100, 50, 85, 60};
				int[] wobble = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1};
				// The last argument of each RenderQueue call is the layer value, as drawSoftKeys
				// names it; the title screen uses layer 0 throughout.
				RenderQueue.queueImageById(5, 5, MapView.scrollX, MapView.scrollY, (byte)0, (byte)0, 0);
				RenderQueue.queueImageById(5, 0, MapView.scrollX + MapView.screenWidth / 2, MapView.scrollY, (byte)3, (byte)0, 0);
				RenderQueue.queueImageById(5, 1, MapView.scrollX + MapView.screenWidth / 2 - 14, MapView.scrollY + MapView.screenHeight / 2 - 8 + bobOffsets[logoStep], (byte)4, (byte)0, 0);
				RenderQueue.queueImageById(5, 2, MapView.scrollX + MapView.screenWidth / 2 + 58, MapView.scrollY + MapView.screenHeight / 2 + 11 + bobOffsets[logoStep], (byte)4, (byte)0, 0);
				RenderQueue.queueImageById(5, 3, MapView.scrollX + MapView.screenWidth / 2, MapView.scrollY + MapView.screenHeight / 2 + 125, (byte)4, (byte)0, 0);
				// wobble is a triangle wave with period 16; the two mirrored images move toward
				// and away from the centre, e.g. at frameCounter 20 (index 4) they sit at 66 px
				// left and right of centre.
				RenderQueue.queueImageById(5, 4, MapView.scrollX + MapView.screenWidth / 2 - 70 + wobble[frameCounter % 16], MapView.scrollY + MapView.screenHeight / 2 + 125, (byte)4, (byte)0, 0);
				RenderQueue.queueImageById(5, 4, MapView.scrollX + MapView.screenWidth / 2 + 70 - wobble[frameCounter % 16], MapView.scrollY + MapView.screenHeight / 2 + 125, (byte)4, (byte)1, 0);
				// menuOption picks an 18-pixel-high strip of the image, so option 3 reads rows 54
				// to 71; it must stay within 0..6 to match the seven options handled in
				// keyPressed.
				RenderQueue.queueImageRegion(5, 7, MapView.scrollX + MapView.screenWidth / 2, MapView.scrollY + MapView.screenHeight / 2 + 125, 0, menuOption * 18, 82, 18, (byte)4, (byte)0, 0);
				// logoStep advances every second frame and stops at index 8, so the logo parts
				// reach their final offset after 16 frames.
				if(frameCounter % 2 == 0 && logoStep < bobOffsets.length - 1) {
					++logoStep;
				}

				// Only ticks 10, 11 and 12 draw a region; with blinkTick stepping every 3 frames
				// through 0..15, each region shows for 3 frames and the cycle repeats every 48
				// frames.
				if(blinkTick > 9 && blinkTick < 13) {
					switch(blinkTick){
						case 10:
							RenderQueue.queueImageRegion(5, 6, MapView.scrollX + MapView.screenWidth / 2 + 103, MapView.scrollY + MapView.screenHeight / 2, 57, 0, 34, 36, (byte)4, (byte)2, 0);
							break;
						case 11:
							RenderQueue.queueImageRegion(5, 6, MapView.scrollX + MapView.screenWidth / 2 + 25, MapView.scrollY + MapView.screenHeight / 2 + 11, 21, 0, 36, 36, (byte)4, (byte)0, 0);
							break;
						case 12:
							RenderQueue.queueImageRegion(5, 6, MapView.scrollX + MapView.screenWidth / 2 - 30, MapView.scrollY + MapView.screenHeight / 2 + 26, 0, 0, 21, 36, (byte)4, (byte)0, 0);
					}
				}

				if(frameCounter % 3 == 0) {
					++blinkTick;
					if(blinkTick > 15) {
						blinkTick = 0;
					}
				}
				break;
			}
			case 4:
				drawSoundConfirm();
				break;
			case 5:
				GameMenus.showAbout(0);
				break;
			case 6:
				GameMenus.showHelp(0);
				break;

			case 8:
				clearScreen(gfx, 0);
				break;
			case 9:
				// The pause screen draws straight to gfx and alternates its colour every third
				// frame; the overlay block below is skipped while state is 9.
				gfx.setColor(0);
				gfx.fillRect(0, 0, WIDTH, HEIGHT);
				gfx.setColor(frameCounter % 3 == 0 ? 0xFF0000 : 0xFFFFFF);
				gfx.drawString("\u6682 \u505c", WIDTH / 2, HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
				gfx.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", WIDTH / 2, HEIGHT / 2 + 20, Graphics.TOP | Graphics.HCENTER);
				break;
			case 14: {
				// closing squares transition, then switch to the loading state
				if(stateTimer <= 8) {
					int cell = cellSize * 2;

					for(int row = 0; row < HEIGHT / cell + 1; ++row) {
						for(int col = 0; col < WIDTH / cell + 1; ++col) {
							RenderQueue.queueRect(MapView.scrollX + col * cell + cell / 2 - (stateTimer << 1), MapView.scrollY + row * cell + cell / 2 - (stateTimer << 1), stateTimer << 2, stateTimer << 2, true, (byte)0, 0, 8000);
						}
					}
				} else {
					RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, WIDTH, HEIGHT, true, (byte)0, 0, 8000);
					setState((byte)1, 1);
					GameMain.scheduleTask((byte)6);
				}

				++stateTimer;
				break;
			}
			case -4:
				// The image is loaded on every paint of this state; task 0 is scheduled only on
				// the first frame, while stateTimer is still 0.
				image = RenderQueue.loadImage("/sp.png");
				if(stateTimer == 0) {
					GameMain.scheduleTask((byte)0);
				}

				clearScreen(gfx, 9786);
				gfx.drawImage(image, WIDTH / 2, HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
				// After 20 paints this hands over to state -3 with a mode 1 fade and drops the
				// image reference.
				if(++stateTimer < 20) {
					break;
				}

				setState((byte)-3, 1);
				image = null;
				break;
			case -3:
				image = RenderQueue.loadImage("/cp.png");
				clearScreen(gfx, 0);
				gfx.drawImage(image, WIDTH / 2, HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
				// State -3 stays for at least 20 paints and after that until GameMain.paused
				// becomes true; only then does it go to the sound question in state -2.
				if(++stateTimer < 20 || !GameMain.paused) {
					break;
				}

				setState((byte)-2, 1);
				image = null;
				break;
			case -2:
				drawSoundConfirm();
				break;
			case -1: {
				clearScreen(gfx, 0);
				int left = MapView.scrollX;
				int top = MapView.scrollY;
				String loadingText = "\u521d\u59cb\u52a0\u8f7d\u4e2d";
				// dots cycles 0,0,1,1,2,2,3,3 as stateTimer counts, e.g. stateTimer 5 gives 5%8/2
				// = 2 dots.
				int dots = stateTimer % 8 / 2;

				for(int d = 1; d <= dots; ++d) {
					loadingText = loadingText + ".";
				}

				RenderQueue.queueString(loadingText, left + WIDTH - 120, top + HEIGHT, (byte)2, 16777215, 7000);
				++stateTimer;
				break;
			}
			case 13: {
				// wipe transition: black strips narrow one after another
				byte strips = (byte)(WIDTH / cellSize + 1);
				boolean done;
				if(slideStep <= strips + cellSize / 3) {
					for(int col = 0; col < strips; ++col) {
						if(slideStep >= col) {
							// Once a column's turn comes (slideStep >= col), d = slideStep - col
							// moves its left edge 3 px right per frame and narrows it from 12 px
							// by 3 per frame, so after 4 frames its width is 0; columns not yet
							// reached stay a full cellSize wide.
							RenderQueue.queueRect(MapView.scrollX + 3 * (slideStep - col) + col * cellSize, MapView.scrollY, Math.max(0, 12 - (slideStep - col) * 3), HEIGHT, true, (byte)0, 0, 9999);
						} else {
							RenderQueue.queueRect(MapView.scrollX + col * cellSize, MapView.scrollY, cellSize, HEIGHT, true, (byte)0, 0, 9999);
						}
					}

					++slideStep;
					done = false;
				} else {
					// slideStep is reset here so the next entry into state 13 starts the wipe from
					// the first column.
					slideStep = 0;
					done = true;
				}

				if(done) {
					setState((byte)7, 1);
				}
				break;
			}
			case 16: {
				clearScreen(gfx, 0);
				MapView.resetPosition(0, 0);
				GameMain.clearToBlack(0, 0);

				String[] lines = new String[]{"\u5df2\u901a\u5173", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8", "\u611f\u8c22\u4f7f\u7528\uff01"};

				for(int i = 0; i < lines.length; ++i) {
					RenderQueue.queueString(lines[i], WIDTH / 2, HEIGHT / 2 - 30 + i * 20, (byte)4, 16777215, 20);
				}

				++stateTimer;
				break;
			}
			case 17:
				clearScreen(g, 0);
				// State 17 is the prompt whose keys are handled in keyPressed: raw -6 calls
				// GMIDlet.shutdown and raw -7 returns to previousState.
				RenderQueue.queueString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 70 + MapView.scrollX, 124 + MapView.scrollY, (byte)0, 16777215, 1);
				RenderQueue.queueString("\u662f", 5 + MapView.scrollX, 292 + MapView.scrollY, (byte)0, 16777215, 1);
				RenderQueue.queueString("\u5426", 215 + MapView.scrollX, 292 + MapView.scrollY, (byte)0, 16777215, 1);
				break;
			case 29: {
				// frameX and frameY centre a 142x172 frame; the two options sit 33 px apart around
				// the centre.
				int frameX = (MapView.screenWidth - 142) / 2 + MapView.scrollX;
				int frameY = (MapView.screenHeight - 172) / 2 + MapView.scrollY;
				int centerX = MapView.scrollX + MapView.screenWidth / 2;
				int centerY = MapView.scrollY + MapView.screenHeight / 2;
				RenderQueue.queueBar(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, -1157627904, 7000);
				RenderQueue.queueFrame(8, 1, frameX, frameY, 142, 172, true, 7000);

				for(int option = 0; option < 2; ++option) {
					// The selected option reads its region from x 56 instead of 0; option 0 uses
					// row 30 and option 1 row 45 of the image.
					RenderQueue.queueImageRegion(0, 9, centerX, centerY - 22 + option * 33, option == dialogChoice ? 56 : 0, (option == 0 ? 2 : 3) * 15, 56, 15, (byte)4, (byte)0, 7000);
				}

				// The icon region row is 0 while BattleScene.musicOn is true and 15 otherwise, so
				// it follows the toggle made with option 0.
				RenderQueue.queueImageRegion(0, 9, centerX + 48, centerY - 52 + 66 - 36, 112, BattleScene.musicOn ? 0 : 15, 14, 15, (byte)4, (byte)0, 7000);
				RenderQueue.queueImageRegion(8, 2, MapView.scrollX + WIDTH, MapView.scrollY + HEIGHT, 0, 19, 45, 19, (byte)8, (byte)0, 7000);
				RenderQueue.queueImageRegion(8, 2, MapView.scrollX, MapView.scrollY + HEIGHT, 0, 0, 45, 19, (byte)2, (byte)0, 7000);
				break;
			}
			case 36:
				GameMenus.drawGemScreen(0);
				break;
			case 37: {
				int centerX = MapView.scrollX + MapView.screenWidth / 2;
				int centerY = MapView.scrollY + MapView.screenHeight / 2;
				// State 37 lists stages in pages of five; pageIndex chooses the page and rowIndex
				// the highlighted row within it.
				RenderQueue.queueRect(MapView.scrollX, MapView.scrollY, MapView.screenWidth, MapView.screenHeight, true, (byte)0, 11356744, 5000);
				RenderQueue.queueImageById(10, 21, MapView.scrollX, MapView.scrollY, (byte)0, (byte)0, 5000);
				RenderQueue.queueImageById(10, 21, MapView.scrollX + MapView.screenWidth / 2, MapView.scrollY, (byte)0, (byte)1, 5000);

				for(int i = 0; i < 4; ++i) {
					// The loop places image 20 once in each corner: even i on the left, i > 1 at
					// the bottom, each with its own anchor byte and transform byte.
					RenderQueue.queueImageById(10, 20, MapView.scrollX + (i % 2 == 0 ? 2 : MapView.screenWidth - 2), MapView.scrollY + (i > 1 ? MapView.screenHeight - 16 : 38), i < 1 ? (byte)0 : (i < 2 ? (byte)6 : (i < 3 ? (byte)2 : (byte)8)), i < 1 ? (byte)0 : (i < 2 ? (byte)1 : (i < 3 ? (byte)2 : (byte)3)), 5000);
				}

				RenderQueue.queueFrame(8, 1, centerX - 80, centerY - 107, 159, 60, true, 5000);
				RenderQueue.queueRoundRect(centerX - 82, centerY - 42, 163, 167, 20, 20, true, (byte)4, 8407867, 5000);
				RenderQueue.queueRoundRect(centerX - 82, centerY - 42, 163, 167, 20, 20, false, (byte)4, 4598047, 5000);
				RenderQueue.queueImageRegion(8, 2, MapView.scrollX + 4 + 2, MapView.scrollY + MapView.screenHeight - 2, 0, 38, 45, 19, (byte)2, (byte)0, 5000);
				RenderQueue.queueImageById(10, 29, MapView.scrollX + MapView.screenWidth - 4, MapView.scrollY + MapView.screenHeight - 2, (byte)8, (byte)0, 5000);
				RenderQueue.queueImageRegion(10, 31, MapView.scrollX + MapView.screenWidth / 2, MapView.scrollY + 14, 0, pageIndex * 20, 84, 20, (byte)4, (byte)0, 5000);
				int pageImage;
				// Even image ids are the unlocked look and odd ids the locked one, e.g. with
				// maxLevel 7 page 1 (first stage 5) uses image 2 and page 2 (first stage 10) uses
				// image 5.
				if(GameMain.maxLevel >= pageIndex * 5) {
					pageImage = pageIndex << 1;
				} else {
					pageImage = (pageIndex << 1) + 1;
				}

				RenderQueue.queueImageById(11, pageImage, MapView.scrollX + 47, MapView.scrollY + 60, (byte)0, (byte)0, 5000);

				for(int i = 0; i < 5; ++i) {
					RenderQueue.queueRect(centerX - 77, centerY - 34 + (i << 5), 143, 29, true, (byte)4, 4987403, 5000);
				}

				// arrowSwing swings the arrows 2 px each way over 8 frames; leftSlide and
				// rightSlide add a further 5 px nudge while the arrow key is held and are cleared
				// in keyReleased.
				byte[] arrowSwing = new byte[]{0, -1, -2, -1, 0, 1, 2, 1};
				if(pageIndex != 0) {
					RenderQueue.queueImageById(10, 32, centerX - 100 + leftSlide + arrowSwing[frameCounter % arrowSwing.length], centerY - 76, (byte)4, (byte)0, 5000);
				}

				// Pages hold 5 stages each. The right arrow is hidden on the last full page, whose
				// index is bestScores.length / 5 - 1.
				if(pageIndex != BattleScene.bestScores.length / 5 - 1) {
					RenderQueue.queueImageById(10, 32, centerX + 100 + rightSlide - arrowSwing[frameCounter % arrowSwing.length], centerY - 76, (byte)4, (byte)1, 5000);
				}

				RenderQueue.queueImageRegion(10, 3, centerX, centerY + 150, 110, 0, 10, 13, (byte)4, (byte)0, 5000);
				// Page and row are shown 1-based, so pageIndex 0 with rowIndex 2 displays 1 and 3.
				RenderQueue.queueNumber(pageIndex + 1, 10, 3, centerX - 10, centerY + 150, 12, -2, (byte)4, 5000);
				RenderQueue.queueNumber(rowIndex + 1, 10, 3, centerX + 10, centerY + 150, 12, -2, (byte)4, 5000);
				RenderQueue.queueRect(centerX + 70 + 1, centerY - 34, 5, 157, true, (byte)4, 4987403, 5000);
				// The marker moves rowIndex*146/4 px down the scroll bar on five-row pages, e.g.
				// rowIndex 2 places it 73 px below the top.
				RenderQueue.queueImageById(10, 2, centerX + 72 + 1, centerY - 34 + rowIndex * 146 / (pageIndex == BattleScene.bestScores.length / 5 ? BattleScene.bestScores.length % 5 - 1 : 4), (byte)3, (byte)0, 5000);
				RenderQueue.queueImageRegion(10, 5, centerX - 32, centerY - 34 + (rowIndex << 5), 0, 0, 98, 29, (byte)0, (byte)0, 5000);

				// Page 4 lists only three stages (20, 21 and 22); the other pages list five, with
				// stage number pageIndex*5 + i indexing bestScores.
				for(int i = 0; i < (pageIndex == 4 ? 3 : 5); ++i) {
					RenderQueue.queueNumber(BattleScene.bestScores[pageIndex * 5 + i], 10, 3, centerX + 15, centerY - 26 + (i << 5), 12, -2, (byte)0, 5000);
					int stageImage;
					// Stage images follow the same even/odd rule as the page images, offset by 10,
					// e.g. stage 7 uses 10 + 14 = 24 when maxLevel >= 7 and 25 otherwise.
					if(GameMain.maxLevel >= pageIndex * 5 + i) {
						stageImage = 10 + (pageIndex * 5 + i << 1);
					} else {
						stageImage = 10 + (pageIndex * 5 + i << 1) + 1;
					}

					RenderQueue.queueImageById(11, stageImage, MapView.scrollX + 43, MapView.scrollY + 126 + (i << 5), (byte)0, (byte)0, 5000);
					// Only the row equal to maxLevel gets the blinking marker, switching between
					// two 15-px-wide frames every 3 frames.
					if(GameMain.maxLevel == pageIndex * 5 + i) {
						byte[] blinkFrames = new byte[]{0, 0, 0, 1, 1, 1};
						RenderQueue.queueImageRegion(10, 33, MapView.scrollX + 160, MapView.scrollY + 125 + (i << 5), blinkFrames[frameCounter % blinkFrames.length] * 15, 0, 15, 31, (byte)0, (byte)0, 5000);
					}
				}
				break;
			}
			case 39:
				// The battle is updated inside paint, so its logic advances once per repaint.
				GameMain.battleScene.update();
				GameMain.battleScene.paint(g);
				break;
			case 40:
				GameMenus.drawDifficultyScreen(0);
				break;
			case 41:
				GameMenus.drawResultScreen(7000);
				break;
			case 42:
				GameMenus.drawEquipScreen(0);
				break;
			case 43:
				GameMain.battleScreen.update();
				GameMain.battleScreen.render(g);
				break;
			case 44:
				GameMenus.drawShopScreen(0);
				break;
			case 53:
				GameMenus.drawSkillScreen((short)0);
				break;
			case 60:
				// The reward phase likewise advances once per paint before its overlay is queued.
				GameMain.battleScreen.advanceRewardPhase();
				GameMain.battleScreen.renderOverlay(0);
				break;
			case 61: {
				int centerX = MapView.scrollX + MapView.screenWidth / 2;
				int centerY = MapView.scrollY + MapView.screenHeight / 2;
				RenderQueue.queueFrame(8, 1, centerX - 91, centerY - 106, 182, 218, true, 5000);
				RenderQueue.queueImageRegion(8, 2, centerX - 70 + 2, centerY + 100, 0, 0, 45, 19, (byte)4, (byte)0, 5000);
				RenderQueue.queueImageRegion(8, 2, centerX + 70 - 2, centerY + 100, 0, 19, 45, 19, (byte)4, (byte)0, 5000);
				// menuMode 0 shows a six-item menu using layout columns 1 to 6; any other value
				// shows seven items from columns 0 to 6. The selected item alternates with the
				// region to its right, which is read menuLayout[3] px further over, for two of
				// every five frames.
				if(menuMode == 0) {
					// the short menu skips the first entry of the layout table
					for(int item = 0; item < 6; ++item) {
						RenderQueue.queueImageRegion(7, menuLayout[0][item + 1], centerX + menuLayout[1][item + 1], centerY + menuLayout[2][item + 1], 0, 0, menuLayout[3][item + 1], 48, (byte)4, (byte)0, 5000);
						if(item == menuIndex && frameCounter % 5 < 2) {
							RenderQueue.queueImageRegion(7, menuLayout[0][item + 1], centerX + menuLayout[1][item + 1], centerY + menuLayout[2][item + 1], menuLayout[3][item + 1], 0, menuLayout[3][item + 1], 48, (byte)4, (byte)0, 5000);
						}
					}
				} else {
					for(int item = 0; item < 7; ++item) {
						RenderQueue.queueImageRegion(7, menuLayout[0][item], centerX + menuLayout[1][item], centerY + menuLayout[2][item], 0, 0, menuLayout[3][item], 48, (byte)4, (byte)0, 5000);
						if(item == menuIndex && frameCounter % 5 < 2) {
							RenderQueue.queueImageRegion(7, menuLayout[0][item], centerX + menuLayout[1][item], centerY + menuLayout[2][item], menuLayout[3][item], 0, menuLayout[3][item], 48, (byte)4, (byte)0, 5000);
						}
					}
				}
				break;
			}
			case 62:
				GameMenus.drawUpgradeScreen((short)0);
				break;
			case 64: {
				int left = MapView.scrollX;
				int top = MapView.scrollY;
				clearScreen(g, 0);
				RenderQueue.queueImageById(4, 3 + carouselIndex, left + 32, top + 30, (byte)0, (byte)0, 1);
				// The title is centred as if it were 9 CJK characters wide and each description
				// line as if 10 wide, using chineseCharWidth measured in the static block.
				RenderQueue.queueString(titles[carouselIndex], left + (WIDTH - 9 * chineseCharWidth) / 2, top + 110, (byte)0, 16777215, 1);
				String[] descLines = RenderQueue.splitByTen(descriptions[carouselIndex], 10);

				for(int line = 0; line < descLines.length; ++line) {
					RenderQueue.queueString(descLines[line], left + (WIDTH - 10 * chineseCharWidth) / 2, top + 130 + line * 20, (byte)0, 16777215, 1);
				}

				RenderQueue.queueImageById(4, 2, left + 40, top + 30 + 165 + 10, (byte)0, (byte)0, 1);
				RenderQueue.queueImageById(4, 1, left + 67, top + 255, (byte)0, (byte)0, 1);
				// The progress bar is carouselTick*2 px wide, growing to 102 px before the tick
				// wraps.
				RenderQueue.queueRect(left + 70, top + 258, carouselTick << 1, 3, true, (byte)0, 16711680, 1);
				RenderQueue.queueImageById(4, 0, left + 3 + (stateTimer % 4 < 2 ? 0 : -1), top + 220, (byte)0, (byte)0, 1);
				RenderQueue.queueImageById(4, 0, left + WIDTH - 18 + (stateTimer % 4 < 2 ? 0 : 1), top + 220, (byte)0, (byte)1, 1);
				// After 51 paints the tick resets and the carousel moves on, wrapping from the
				// last title back to 0; the left and right keys also reset the tick so each manual
				// step gets a full period.
				if(++carouselTick > 50) {
					carouselTick = 0;
					carouselIndex = carouselIndex == titles.length - 1 ? 0 : carouselIndex + 1;
				}

				if("免费下载" != null) {
					RenderQueue.queueString("免费下载", MapView.scrollX + 2, MapView.scrollY + HEIGHT - 2, (byte)2, 16775337, 500);
				}

				if("返回菜单" != null) {
					RenderQueue.queueString("返回菜单", MapView.scrollX + WIDTH - 2, MapView.scrollY + HEIGHT - 2, (byte)8, 16775337, 500);
				}
				break;
			}
			case 65:
				clearScreen(g, 0);
				RenderQueue.queueString("是否返回主菜单", 120 + MapView.scrollX, 124 + MapView.scrollY, (byte)3, 16777215, 1);
				RenderQueue.queueString("是", 2 + MapView.scrollX, HEIGHT + MapView.scrollY, (byte)2, 16777215, 1);
				RenderQueue.queueString("否", 238 + MapView.scrollX, HEIGHT + MapView.scrollY, (byte)8, 16777215, 1);
				break;
			case 70: {
				int centerX = MapView.scrollX + MapView.screenWidth / 2;
				int centerY = MapView.scrollY + MapView.screenHeight / 2;
				RenderQueue.queueFrame(8, 1, centerX - 120, centerY - 36, WIDTH, 80, true, 20);
				RenderQueue.queueString("\u5fc5\u6740\u4e0d\u591f\u7528\uff1f\u662f\u5426\u8d2d\u4e70", MapView.scrollX + 120, centerY - 15, (byte)3, 16777215, 20);
				RenderQueue.queueImageRegion(8, 2, centerX - 36 + 2, centerY + 30, 0, 0, 45, 19, (byte)4, (byte)0, 20);
				RenderQueue.queueImageRegion(8, 2, centerX + 35 - 2, centerY + 30, 0, 19, 45, 19, (byte)4, (byte)0, 20);
				break;
			}
			case 99:
				bubble.draw(MapView.scrollX, MapView.scrollY, 7000);
				break;
			default:
				break;
		}

		// Overlays are drawn over any state except the pause screen; overlay 1 is the bubble, 2
		// the talk box and 4 the list.
		if(state != 9) {
			switch(overlay){
				case 1: {
					int left = MapView.scrollX;
					int top = MapView.scrollY;
					// Bubble frames run from the bubbleOffsets table, so the bubble slides
					// horizontally while its vertical position stays at top + 160.
					if(bubbleText != null) {
						int baseY = top + 160;
						RenderQueue.queueImageById(8, 9, left + bubbleOffsets[bubbleIndex] + 19, baseY + 12, (byte)2, (byte)0, 7000);
						RenderQueue.queueImageById(8, 9, left + bubbleOffsets[bubbleIndex] + 120, baseY + 12, (byte)2, (byte)1, 7000);
						// Lines longer than 8 characters, judged by the first line only, get a
						// second pair of bubble images 25 px lower.
						if(bubbleLength > 8) {
							RenderQueue.queueImageById(8, 9, left + bubbleOffsets[bubbleIndex] + 19, baseY + 12 + 25, (byte)2, (byte)0, 7000);
							RenderQueue.queueImageById(8, 9, left + bubbleOffsets[bubbleIndex] + 120, baseY + 12 + 25, (byte)2, (byte)1, 7000);
						}

						int textX = left + 120 + bubbleOffsets[bubbleIndex];
						int textY = baseY - fontHeight / 2;
						for(int row = 0; row < bubbleText.length; ++row) {
							RenderQueue.queueCharText(bubbleText[row], textX, textY + fontHeight * row + 1, fontHeight, fontHeight, 8, (byte)3, 7000);
						}

						// slides in, waits at index 3 until a key is pressed, then slides out
						if(bubbleIndex != 3) {
							++bubbleIndex;
						}

						// The increment comes before this check, so after drawing at index 7 the
						// index becomes 8, equal to the table length, and the overlay closes
						// before any read past the end.
						if(bubbleIndex == bubbleOffsets.length) {
							overlay = 0;
						}
					}
					break;
				}
				case 2: {
					int left = MapView.scrollX;
					int top = MapView.scrollY;
					// Paging uses the length of dialogText[0] only, as filled by parseColoredText
					// in startTalk.
					int length = dialogText[0].length;
					// A page holds lineLength*lineRows = 20 characters. For a 35-character text: a
					// press while typing at 7 jumps to 20; the next press starts the page at 20
					// and typing runs to 35; a third press at 35 closes the overlay.
					if(advanceRequested) {
						advanceRequested = false;
						if(dialogPos >= length) {
							overlay = 0;
							break;
						}

						if(dialogPos < dialogStart + lineLength * lineRows) {
							dialogPos = Math.min(dialogStart + lineLength * lineRows, length);
						} else {
							dialogStart = dialogPos;
						}
					}

					// A negative talkerId suppresses the portrait; talkerSide 0 puts it at the
					// left edge, any other value at the right.
					if(talkerId >= 0) {
						boolean onLeft = talkerSide == 0;
						RenderQueue.queueImageById(0, 40, left + (onLeft ? 0 : WIDTH), top + HEIGHT - 45, onLeft ? (byte)2 : (byte)8, (byte)0, 6000);
					}

					drawTitleBar(left, top + HEIGHT, 6000);
					// Text is centred inside a 230-px width assuming each character takes
					// fontHeight pixels.
					int textX = left + (230 - lineLength * fontHeight) / 2;
					RenderQueue.queueCharTextAt(dialogText, textX, top + HEIGHT - 46, fontHeight, 20, dialogStart, dialogPos, lineLength, (byte)0, 6000);
					// One more character is revealed each paint until the end of the current page
					// or of the text.
					if(dialogPos < Math.min(dialogStart + lineLength * lineRows, length)) {
						++dialogPos;
					}
					break;
				}
				case 4: {
					int left = MapView.scrollX;
					int top = MapView.scrollY;
					// The box is 7 characters wide; with fontHeight 12 and 3 items it measures 88
					// by 40, and the highlight bar is (40-7)/3 = 11 px tall.
					int boxWidth = 7 * fontHeight + 4;
					int boxHeight = listItems.length * fontHeight + 4;
					int boxX = left + (WIDTH - boxWidth) / 2;
					int boxY = top + (HEIGHT - boxHeight) / 2;
					int[] highlightColors = new int[]{5453607, 6833457, 8147514, 6833457};
					// The highlight colour steps through the four values of highlightColors on
					// successive frames.
					RenderQueue.queueRect(boxX + 3, boxY + 3 + listIndex * fontHeight, boxWidth - 6, (boxHeight - 7) / listItems.length, true, (byte)0, highlightColors[frameCounter % highlightColors.length], 6000);

					for(int item = 0; item < listItems.length; ++item) {
						RenderQueue.queueString(listItems[item], boxX + boxWidth / 2, boxY + 2 + fontHeight / 2 + item * fontHeight, (byte)4, item == listIndex ? 16777215 : 0, 6000);
					}

					// The string "null" serves as the no-title marker, matching the check in
					// startTalk.
					if(!listTitle.equals("null")) {
						drawTitleBar(left, top + HEIGHT, 6000);
						GameMenus.drawWrappedText(listTitle, left + 10, top + HEIGHT - 42, 20, 0, 6000, lineLength, (byte)0);
					}
					break;
				}
				default:
					break;
			}
		}

		// All queued items are drawn here in one pass; anything added to the queue after this line
		// waits for the next paint.
		RenderQueue.flushQueue(gfx);
		if(state == 1) {
			// dots is 0, 1 or 2 for two frames each, drawn as one to three dots.
			int dots = frameCounter % 6 / 2;
			g.setColor(16777215);
			g.drawString("加载中" + (dots == 0 ? "." : (dots == 1 ? ".." : "...")), MapView.objectXOffset + MapView.screenWidth / 2 - 20, MapView.screenHeight / 2, 0);
		}
	}

	public final void keyPressed(int keyCode) {
		int key;
		// Maps the fire-like codes -6, -5 and KEY_NUM5 to -5 and the digits 6, 4, 8 and 2 to -4,
		// -3, -2 and -1; every other code, including -7, passes through unchanged.
		switch(keyCode){
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				key = -5;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				key = -4;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				key = -3;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				key = -2;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				key = -1;
				break;
			default:
				key = keyCode;
				break;
		}

		// States 64 and 99 need -6 kept apart from -5, so the original code is restored for them.
		if(keyCode == -6 && (state == 64 || state == 99)) {
			key = -6;
		}

		// 57 is Canvas.KEY_NUM9. It only acts when no fight has started yet, a stage other than 0
		// is loaded and BattleScene.pauseTicks is zero; then it consumes one gold, shows a bubble
		// in training, or goes to the purchase prompt in state 70 after remembering savedState.
		if(key == 57 && !fightStarted && GameMain.currentStage != 0 && BattleScene.pauseTicks == 0) {
			if(trainingLocked) {
				startBubbleText(new String[]{"训练场无法使用！"});
			} else if(gold > 0) {
				fightStarted = true;
				--gold;
				BattleScene.animFrame = 0;
			} else if(PayPoint.remainingSends[0] == 0 && state != 99) {
				savedState = state;
				setState((byte)70, 0);
			} else if(PayPoint.remainingSends[0] != 0 && state != 99) {
				startBubbleText(new String[]{"诸葛连弩用完了，请到商店购买"});
			}

		}

		// While paused only -7 or -11 resume, restarting the current track and restoring the state
		// saved by showNotify or hideNotify; overlays get no keys here.
		if(state == 9) {
			if(key == -7 || key == -11) {
				System.out.println("aaaaaaaaaaaaaaaaaa");
				MusicPlayer.playTrack(MusicPlayer.currentTrack, MusicPlayer.currentLoops);
				state = savedCanvasState;
				keyHeld = false;
			}
		} else {
			// Any open overlay takes the key and stops the state handlers below; only overlay 0
			// lets the key through.
			boolean consumed = true;
			switch(overlay){
				case 0:
					consumed = false;
					break;
				case 1:
					// The bubble only reacts while resting at index 3; pressing moves it to 4 so
					// paint slides it out.
					if(bubbleIndex == 3) {
						bubbleIndex = 4;
					}
					break;
				case 2:
					// Only -5, which after normalisation also covers -6 and KEY_NUM5 outside
					// states 64 and 99, sets the flag that paint reads to page the talk box.
					switch(key) {
						case -5:
							advanceRequested = true;
						default:
					}
					break;
				case 4:
					// -7 closes the list only when it is cancelable and then sets listIndex to -1
					// so a caller can tell cancel from a choice; -5 closes it keeping the
					// selection, and up and down are clamped to the list bounds.
					switch(key) {
						case -7:
							if(listCancelable) {
								overlay = 0;
								listIndex = -1;
							}
							break;
						case -6:
						case -5:
							overlay = 0;
							break;
						case -2:
							listIndex = Math.min(listIndex + 1, listItems.length - 1);
							break;
						case -1:
							listIndex = Math.max(listIndex - 1, 0);
					}
					break;
				default:
					break;
			}

			if(consumed) {
				return;
			} else if(!SceneData.playerControl) {
				return;
			} else {
				if(key == -5 || key == -6) {
					keyHeld = true;
				}
				switch(state) {
					case -2:
						handleSoundKey(key);
						break;
					case 2:
						switch(key) {
							case -6:
							case -5:
							case Canvas.KEY_NUM5:
								// Options 0, 2, 3 and 5 go through the loading state with a task;
								// option 5 also sets GameMain.pendingState, a separate field from
								// this class's pendingState. menuOption is reset to 0 after any
								// choice.
								switch(menuOption) {
									case 0:
										setState((byte)1, 1);
										GameMain.scheduleTask((byte)4);
										break;
									case 1:
										setState((byte)4, 1);
										break;
									case 2:
										setState((byte)1, 1);
										GameMain.scheduleTask((byte)-1);
										break;
									case 3:
										setState((byte)1, 1);
										GameMain.scheduleTask((byte)-6);
										break;
									case 4:
										setState((byte)17, 0);
										break;
									case 5:
										setState((byte)1, 0);
										GameMain.scheduleTask((byte)2);
										GameMain.pendingState = 64;
										break;
									case 6:
										GMIDlet.instance.openPlatformUrl();
								}
								menuOption = 0;
								break;
							case -4:
								// Left and right wrap menuOption through 0..6, matching the seven
								// strips drawn in state 2.
								if(menuOption < 6) {
									++menuOption;
								} else {
									menuOption = 0;
								}
								break;
							case -3:
								if(menuOption > 0) {
									--menuOption;
								} else {
									menuOption = 6;
								}
						}
						break;
					case 3:
						break;
					case 4:
						handleSoundKey(key);
						break;
					case 5:
						GameMenus.handlePageKey(keyCode, 0);
						break;
					case 6:
						GameMenus.handlePageKey(keyCode, 1);
						break;

					case 8:
					case 12:
						break;
					case 17:
						// This handler and those of states 37, 41, 61, 65 and 70 test the raw
						// keyCode, so KEY_NUM5 and the arrow digits are matched only where listed
						// explicitly.
						switch(keyCode) {
							case -7:
								setState(previousState, 0);
								break;
							case -6:
								GMIDlet.shutdown();
						}
						break;
					case 18:
					case 27:
						break;
					case 29:
						switch(key) {
							case -7:
								setState((byte)61, 0);
								break;
							case -6:
							case -5:
							case Canvas.KEY_NUM5:
								// Option 0 toggles music in place and stays on this screen; option
								// 1 opens the confirm prompt of state 65.
								switch(dialogChoice) {
									case 0:
										if(BattleScene.musicOn) {
											BattleScene.musicOn = false;
											MusicPlayer.stopTrack();
										} else {
											BattleScene.musicOn = true;
											MusicPlayer.playTrack(MusicPlayer.currentTrack, -1);
										}
										break;
									case 1:
										setState((byte)65, 0);
								}
								break;
							case -2:
							case Canvas.KEY_NUM8:
								// Up and down wrap dialogChoice between its two values.
								if(dialogChoice < 1) {
									++dialogChoice;
								} else {
									dialogChoice = 0;
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								if(dialogChoice > 0) {
									--dialogChoice;
								} else {
									dialogChoice = 1;
								}
						}
						break;
					case 36:
						GameMenus.handleGemKey(keyCode);
						break;
					case 37:
						switch(keyCode) {
							case -7:
								setState((byte)1, 1);
								GameMain.scheduleTask((byte)44);
								break;
							case -6:
							case -5:
							case Canvas.KEY_NUM5:
								// Stage 0 selects difficulty 22 and any other stage selects stage
								// - 1, e.g. page 1 row 2 is stage 7 with difficulty 6.
								int stage = pageIndex * 5 + rowIndex;
								GameMain.difficulty = stage == 0 ? (byte)22 : (byte)(stage - 1);
								GameMain.currentStage = (byte)(pageIndex * 5 + rowIndex);
								// A stage above maxLevel only shows a bubble and returns without
								// changing state.
								if(GameMain.currentStage > GameMain.maxLevel) {
									startBubbleText(new String[]{"尚未开通"});
									return;
								}
								trainingLocked = false;
								setState((byte)1, 1);
								GameMain.scheduleTask((byte)11);
								break;
							case -4:
							case Canvas.KEY_NUM6:
								// The page stays below bestScores.length / 5, matching the
								// right-arrow rule in paint; moving pages always resets rowIndex
								// to 0.
								if(pageIndex < BattleScene.bestScores.length / 5 - 1) {
									++pageIndex;
								}

								rowIndex = 0;
								rightSlide = 5;
								break;
							case -3:
							case Canvas.KEY_NUM4:
								if(pageIndex > 0) {
									--pageIndex;
								}

								rowIndex = 0;
								leftSlide = -5;
								break;
							case -2:
							case Canvas.KEY_NUM8:
								// The last row index is 2 on page 4 and 4 elsewhere, matching the
								// rows drawn in paint.
								if(rowIndex < (pageIndex == 4 ? 2 : 4)) {
									++rowIndex;
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								if(rowIndex > 0) {
									--rowIndex;
								}
						}
						break;
					case 39:
						BattleScene.keyPressed(keyCode);
						break;
					case 40:
						GameMenus.handleDifficultyKey(key);
						break;
					case 41:
						switch(keyCode) {
							case -6:
								// Stages below 23 advance GameMenus.resultPage; otherwise training
								// is unlocked and task 18 runs via the loading state.
								if(GameMain.currentStage < 23) {
									GameMenus.resultPage++;
								} else {
									trainingLocked = false;
									setState((byte)1, 1);
									GameMain.scheduleTask((byte)18);
								}
						}
						break;
					case 42:
						GameMenus.handleEquipKey(keyCode);
						break;
					case 44:
						GameMenus.handleShopKey(keyCode);
						break;
					case 52:
						break;
					case 53:
						GameMenus.handleSkillKey(keyCode);
						break;
					case 60:
						GameMain.battleScreen.keyPressed(key);
						break;
					case 61:
						// In the six-item menu the items form two rows of three, 0-2 and 3-5; left
						// and right wrap through all six, and up or down swaps rows by adding or
						// subtracting 3, e.g. 1 and 4.
						if(menuMode == 0) {
							switch(keyCode) {
								case -7:
									setState((byte)1, 1);
									GameMain.scheduleTask((byte)45);
									menuIndex = 0;
									break;
								case -6:
								case -5:
								case Canvas.KEY_NUM5:
									switch(menuIndex) {
										case 0:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)46);
											break;
										case 1:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)19);
											break;
										case 2:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)17);
											break;
										case 3:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)24);
											break;
										case 4:
											// Training uses stage and difficulty 23, and
											// trainingLocked makes key 9 show a bubble instead of
											// spending gold.
											GameMain.currentStage = 23;
											GameMain.difficulty = 23;
											trainingLocked = true;
											System.out.println("11111122222222222222");
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)48);
											break;
										case 5:
											// Image group 0 is loaded before entering state 29
											// because that screen draws its options and icon from
											// group 0.
											RenderQueue.loadImageGroup(0);
											setState((byte)29, 0);
									}
									break;
								case -4:
								case Canvas.KEY_NUM6:
									if(menuIndex < 5) {
										++menuIndex;
									} else {
										menuIndex = 0;
									}
									break;
								case -3:
								case Canvas.KEY_NUM4:
									if(menuIndex > 0) {
										--menuIndex;
									} else {
										menuIndex = 5;
									}
									break;
								case -2:
								case Canvas.KEY_NUM8:
									if(menuIndex != 3 && menuIndex != 4 && menuIndex != 5) {
										menuIndex += 3;
									} else {
										menuIndex -= 3;
									}
									break;
								case -1:
								case Canvas.KEY_NUM2:
									if(menuIndex != 0 && menuIndex != 1 && menuIndex != 2) {
										menuIndex -= 3;
									} else {
										menuIndex += 3;
									}
							}
						} else {
							// The seven-item layout has item 0 on its own and rows 1-3 and 4-6;
							// down goes 0 to 2, adds 3 in the upper row and returns to 0 from the
							// lower row, while up goes 0 to 5, subtracts 3 from the lower row and
							// returns to 0 from the upper row.
							switch(keyCode) {
								case -7:
									setState((byte)1, 1);
									GameMain.scheduleTask((byte)45);
									menuIndex = 0;
									break;
								case -6:
								case -5:
								case Canvas.KEY_NUM5:
									// These actions match the six-item menu shifted by one, with
									// index 0 here scheduling task 22.
									switch(menuIndex) {
										case 0:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)22);
											break;
										case 1:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)46);
											break;
										case 2:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)19);
											break;
										case 3:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)17);
											break;
										case 4:
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)24);
											break;
										case 5:
											trainingLocked = true;
											GameMain.currentStage = 23;
											GameMain.difficulty = 23;
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)48);
											break;
										case 6:
											RenderQueue.loadImageGroup(0);
											setState((byte)29, 0);
											break;
										case 7:
											GameMain.currentStage = 24;
											GameMain.difficulty = 24;
											setState((byte)1, 1);
											GameMain.scheduleTask((byte)48);
									}
									break;
								case -4:
								case Canvas.KEY_NUM6:
									if(menuIndex < 6) {
										++menuIndex;
									} else {
										menuIndex = 0;
									}
									break;
								case -3:
								case Canvas.KEY_NUM4:
									if(menuIndex > 0) {
										--menuIndex;
									} else {
										menuIndex = 6;
									}
									break;
								case -2:
								case Canvas.KEY_NUM8:
									if(menuIndex == 0) {
										menuIndex = 2;
									} else if(menuIndex != 4 && menuIndex != 5 && menuIndex != 6) {
										menuIndex += 3;
									} else {
										menuIndex = 0;
									}
									break;
								case -1:
								case Canvas.KEY_NUM2:
									if(menuIndex == 0) {
										menuIndex = 5;
									} else if(menuIndex != 1 && menuIndex != 2 && menuIndex != 3) {
										menuIndex -= 3;
									} else {
										menuIndex = 0;
									}
							}
						}
						break;
					case 62:
						GameMenus.handleUpgradeKey(keyCode);
						break;
					case 64:
						System.out.println("key===" + key + "   ==" + -6);
						// Right and left step the carousel with wrap-around and restart its timer;
						// -6 opens the entry for the current carouselIndex and -7 returns to the
						// title through task 3.
						switch(key) {
							case -7:
								setState((byte)1, 0);
								GameMain.scheduleTask((byte)3);
								GameMain.pendingState = 2;
								break;
							case -6:
								System.out.println("3333333333333333333333=" + carouselIndex);
								GMIDlet.instance.openTjUrl(carouselIndex);
								break;
							case -4:
								carouselTick = 0;
								carouselIndex = carouselIndex == titles.length - 1 ? 0 : carouselIndex + 1;
								break;
							case -3:
								carouselTick = 0;
								carouselIndex = carouselIndex == 0 ? titles.length - 1 : carouselIndex - 1;
						}
						break;
					case 65:
						switch(keyCode) {
							case -7:
								// Setting BattleScene.pauseTicks to 8 before returning keeps key 9
								// from acting during those ticks.
								BattleScene.pauseTicks = 8;
								setState(previousState, 0);
								break;
							case -6:
								setState((byte)1, 0);
								MusicPlayer.playTrack(0, -1);
								GameMain.scheduleTask((byte)5);
								GameMain.pendingState = 2;
						}
						break;
					case 70:
						switch(keyCode) {
							case -7:
								setState((byte)39, 0);
								break;
							case -6:
								// -6 starts purchase item 3 through PayPoint; -7 goes back to the
								// battle in state 39.
								PayPoint.select(3);
						}
						break;
					case 99:
						bubble.onKey(key);
						break;
					default:
						break;
				}

			}
		}
	}

	public final void keyReleased(int keyCode) {
		// Clearing keyHeld on every release pairs with the set in keyPressed; the other cases end
		// held-key effects such as the arrow nudges of state 37.
		keyHeld = false;
		switch(state){
			case 5:
			case 6:
				GameMenus.handleScrollKey(keyCode);
				break;
			case 36:
				GameMenus.resetScrollOffset(keyCode);
				break;
			case 37:
				switch(keyCode) {
					case -4:
					case Canvas.KEY_NUM6:
						rightSlide = 0;
						break;
					case -3:
					case Canvas.KEY_NUM4:
						leftSlide = 0;
				}
				break;
			case 39:
				BattleScene.keyReleased(keyCode);
		}

	}

	/**
	 * Pointer input is ignored; all control comes through keyPressed and keyReleased.
	 */
	public final void pointerPressed(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	/**
	 * States at or below 0, the pause screen and state 99 are left alone; any other state is
	 * remembered in savedCanvasState and replaced by the pause screen, and repaint makes it
	 * appear.
	 */
	public final void showNotify() {
		if(state > 0 && state != 9 && state != 99) {
			savedCanvasState = state;
			state = 9;
			MusicPlayer.stopTrack();
		}

		this.repaint();
	}

	public final void hideNotify() {
		// Same pause logic as showNotify, so hiding and showing the canvas both end on the pause
		// screen with music stopped.
		if(state > 0 && state != 9 && state != 99) {
			savedCanvasState = state;
			state = 9;
			MusicPlayer.stopTrack();
		}

		this.repaint();
	}

	/**
	 * Resets stateTimer for the new state. previousState is not updated while leaving the loading
	 * state 1, so a change such as 61 to 1 to 39 leaves previousState at 61.
	 */
	public static void setState(byte nextState, int mode) {
		stateTimer = 0;
		if(state != 1) {
			previousState = state;
		}

		transitionMode = (byte)mode;
		// Mode 0 switches at once with no fade. Mode 1 switches immediately and, falling into the
		// mode 2 code, also fades with the table read in reverse. Mode 2 keeps painting the
		// current state during a forward fade and switches when it ends. Any other mode only
		// records transitionMode.
		switch(mode){
			case 0:
				state = nextState;
				fading = false;
				break;
			case 1:
				state = nextState;
			case 2:
				pendingState = nextState;
				fadeIndex = 0;
				fading = true;
		}

		// keyHeld is cleared so a key held across the change does not carry into the new state.
		keyHeld = false;
	}

	private void drawSoundConfirm() {
		// Shared by states 4 and -2; both route keys to handleSoundKey.
		GameMain.clearToBlack(0, 0);
		RenderQueue.queueString("是否开启声音", MapView.scrollX + 120, MapView.scrollY + 160, (byte)4, 16777215, 0);
		drawSoftKeys("开启", "关闭", 0);
	}

	private void handleSoundKey(int key) {
		// -5 and -6 turn music on and start track 0 with loop count -1; -7 turns it off and resets
		// currentTrack to 0. Either way the title screen, state 2, follows with a mode 1 fade.
		switch(key){
			case -6:
			case -5:
				BattleScene.musicOn = true;
				MusicPlayer.playTrack(0, -1);
				setState((byte)2, 1);
				return;
			case -7:
				BattleScene.musicOn = false;
				MusicPlayer.stopTrack();
				MusicPlayer.currentTrack = 0;
				setState((byte)2, 1);
		}

	}

	private static void clearScreen(Graphics g, int color) {
		// Draws at once over the fixed 240x320 area with no scroll offset, before anything queued
		// this frame.
		g.setColor(color);
		g.fillRect(0, 0, WIDTH, HEIGHT);
	}

	public static void drawSoftKeys(String left, String right, int layer) {
		// A null label is skipped; the labels sit 2 px in from the bottom-left and bottom-right
		// corners of the scrolled view.
		if(left != null) {
			RenderQueue.queueString(left, MapView.scrollX + 2, MapView.scrollY + HEIGHT - 2, (byte)2, 16775337, layer);
		}

		if(right != null) {
			RenderQueue.queueString(right, MapView.scrollX + WIDTH - 2, MapView.scrollY + HEIGHT - 2, (byte)8, 16775337, layer);
		}

	}

	public static void startBubbleText(String[] lines) {
		// lines must hold at least one element, since lines[0] sets bubbleLength. Each line is
		// parsed into a two-slot row of bubbleText, and overlay 1 restarts the slide from index 0.
		bubbleIndex = 0;
		int count = lines.length;
		bubbleLength = lines[0].length();
		bubbleText = new char[count][2][];

		for(int i = 0; i < count; ++i) {
			RenderQueue.parseColoredText(lines[i], bubbleText[i]);
		}

		overlay = 1;
	}

	/**
	 * The title is only stored here. Drawing uses dialogText, which parseColoredText fills.
	 */
	public static void startTalk(int talker, int side, int unused, String title, String text) {
		// Resets the page start and typing position so the next paint begins at the first
		// character, then opens overlay 2.
		talkerId = talker;
		talkerSide = side;
		dialogStart = 0;
		dialogPos = 0;
		talkTitle = title;
		if(!title.equals("null")) {}

		// parseColoredText fills the rows of dialogText; paging in paint uses only the length of
		// row 0.
		RenderQueue.parseColoredText(text, dialogText);
		overlay = 2;
		System.out.println(" systemEvent = SYS_TALK");
	}

	private static void drawTitleBar(int x, int y, int layer) {
		// y is the bottom edge; the frame is 52 px tall and spans the full width.
		RenderQueue.queueFrame(8, 1, x, y - 52, WIDTH, 52, true, layer);
	}

	static void startList(String title, String[] items, boolean cancelable) {
		// The list opens with the first item selected; listIndex is left at -1 only by a cancel.
		listTitle = title;
		listItems = items;
		listIndex = 0;
		listCancelable = cancelable;
		overlay = 4;
	}

	static void runMenuAction(int action) {
		// Applies the effect of a finished menu action and moves to its screen; after any action
		// value, even an unknown one, the pay count is recalculated and state is saved.
		switch(action){
			case 0:
				// Level 3 needs unitStars of 1 for the current stage; otherwise a bubble is shown
				// and the difficulty screen returns. trainingLevel is remembered in lastChosen and
				// then reset either way.
				if(GameMenus.trainingLevel == 3) {
					if(BattleScene.unitStars[GameMain.currentStage] == 1) {
						BattleScene.unitLevels[GameMain.currentStage] = (byte)(GameMenus.trainingLevel + 1);
						setState((byte)1, 1);
						GameMain.scheduleTask((byte)6);
					} else {
						startBubbleText(new String[]{"需要打通#B困难#A难度"});
						setState((byte)40, 1);
					}
				} else {
					GameMenus.selectedDifficulty = GameMenus.trainingLevel;
					BattleScene.unitLevels[GameMain.currentStage] = (byte)(GameMenus.trainingLevel + 1);
					setState((byte)1, 1);
					GameMain.scheduleTask((byte)6);
				}

				GameMenus.lastChosen = GameMenus.trainingLevel;
				GameMenus.trainingLevel = 0;
				break;
			case 1:
				GameMain.money += 10000;
				setState((byte)44, 1);
				break;
			case 2:
				GameMain.heroStatus[11] = 2;
				setState((byte)44, 1);
				break;
			case 3:
				gold += 10;
				setState(savedState, 1);
				break;
			case 4:
				// pendingUpgrade -1 means nothing is pending; the field is reset to -1 after use.
				if(GameMenus.pendingUpgrade != -1) {
					GameMain.heroes[GameMain.allUsedHeroIds[GameMenus.pendingUpgrade]].level = 12;
				}

				setState((byte)62, 1);
				GameMenus.pendingUpgrade = -1;
				break;
			case 5:
				// Only the first five heroList slots are checked, and -2 entries become -1.
				for(int i = 0; i < 5; ++i) {
					if(GameMain.heroList[i] == -2) {
						GameMain.heroList[i] = -1;
					}
				}

				setState((byte)42, 1);
		}

		PayPoint.recalcCount();
		Storage.saveState(0);
	}

	static void runMenuKeyEvent(int action) {
		// Goes to the same screens as runMenuAction without applying any effect or saving; action
		// 0 instead resets trainingLevel and loads task 9.
		switch(action){
			case 0:
				setState((byte)1, 1);
				GameMenus.trainingLevel = 0;
				GameMain.scheduleTask((byte)9);
				return;
			case 1:
				setState((byte)44, 1);
				return;
			case 2:
				setState((byte)44, 1);
				return;
			case 3:
				setState(savedState, 1);
				return;
			case 4:
				setState((byte)62, 1);
				return;
			case 5:
				setState((byte)42, 1);
				break;
		}

	}

	/**
	 * Holds the Graphics of the current paint so static helpers can draw to it.
	 */
	private static Graphics gfx;
	PayPoint bubble;
	private GameMain primaryGame;
	/**
	 * Fixed screen size used for clearing, centring and the grids of the transitions.
	 */
	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static GameScreen instance;

	/**
	 * Height of the small system font, also used as the character width when laying out talk and
	 * list text.
	 */
	public static int fontHeight;
	/**
	 * Current screen id read by paint and keyPressed; it changes through setState, the fade end
	 * and the pause logic.
	 */
	static byte state;
	static byte previousState;
	/**
	 * Target of a running fade; paint copies it into state once the fade ends.
	 */
	private static byte pendingState;
	/**
	 * Reset to 0 by every setState and incremented by several states to time their animation.
	 */
	private static int stateTimer;
	static int frameCounter;
	private static byte transitionMode;
	/**
	 * Read one entry per paint during a fade, forward or backward by transitionMode.
	 */
	private static int[] fadeAlphas;
	private static byte fadeIndex;
	private static boolean fading;
	private static short menuOption;
	static byte logoStep;
	private Image image;
	static byte blinkTick;
	/**
	 * Column width of the wipe in state 13 and half the cell size of the squares in state 14.
	 */
	private static byte cellSize;
	private static byte slideStep;
	/**
	 * 0 means no overlay, 1 bubble, 2 talk box and 4 list.
	 */
	static byte overlay;
	private static byte bubbleIndex;

	private static char[][][] bubbleText;
	/**
	 * Horizontal bubble offsets per frame. Index 3 (0) is the resting position, and the last index
	 * is 7.
	 */
	private int[] bubbleOffsets = {120, 60, 30, 0, -30, -60, -120, -240};
	/**
	 * Length of the first bubble line, deciding whether a second row of bubble images is drawn.
	 */
	private static int bubbleLength;
	/**
	 * Characters per line and lines per page of the talk box, set to 10 and 2.
	 */
	private static byte lineLength;
	private static byte lineRows;
	private static char[][] dialogText;
	/**
	 * First character of the current talk page and count of characters revealed so far.
	 */
	private static int dialogStart;
	private static int dialogPos;
	private static int talkerId;
	private static int talkerSide;
	private static String talkTitle;
	private static boolean advanceRequested;
	/**
	 * Selected list row, or -1 after a cancel of a cancelable list.
	 */
	static int listIndex;
	private static String listTitle;
	private static String[] listItems;
	private static boolean listCancelable;
	/**
	 * Width of one CJK character in the small font, for centring text in state 64.
	 */
	private static int chineseCharWidth;

	private static String[] titles;

	private static String[] descriptions;
	/**
	 * Index into titles and descriptions for state 64.
	 */
	private int carouselIndex;
	private byte carouselTick;
	/**
	 * Stage-select page (five stages each) and highlighted row within that page.
	 */
	public static int pageIndex;
	public static int rowIndex;
	/**
	 * Count spent by key 9 to start a fight; it starts at 5 and runMenuAction 3 adds 10.
	 */
	static short gold;
	private static boolean ready;
	/**
	 * Extra arrow offset while the right key is held in state 37, like leftSlide for the left key.
	 */
	private int rightSlide = 0;
	static String[] texts;
	private int leftSlide = 0;
	/**
	 * Set when key 9 starts a fight, blocking further presses of that key.
	 */
	static boolean fightStarted;
	/**
	 * True while a fire or soft key is held, cleared on release and by every setState.
	 */
	public static boolean keyHeld;
	/**
	 * State to return to after the purchase prompt of state 70 and after runMenuAction or
	 * runMenuKeyEvent 3.
	 */
	static byte savedState;
	/**
	 * True in the training stage, where key 9 only shows a bubble.
	 */
	static boolean trainingLocked;
	/**
	 * State interrupted by showNotify or hideNotify, restored when the pause screen is left.
	 */
	private byte savedCanvasState;
	/**
	 * Chooses the six-item (0) or seven-item layout of state 61.
	 */
	byte menuMode = 0;
	private int menuIndex = 0;
	// rows: image id, x offset, y offset, width, unused flag
	private short[][] menuLayout = {{1, 3, 5, 7, 9, 11, 13, 15, 17}, {0, -50, 0, 50, -50, 0, 50, 0, 37},
			{-76, -32, -32, -32, 15, 15, 15, 63, 62}, {36, 36, 36, 36, 36, 48, 36, 60, 60}, {0, 1, 0, 0, 0, 1, 1, 1, 1}};

	/**
	 * Selected option of state 29, 0 or 1.
	 */
	private static byte dialogChoice;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// The small font's height is measured once here and reused for all text layout.
		fontHeight = font.getHeight();
		// Start-up begins in state -4, which shows the first image and schedules task 0.
		state = -4;
		previousState = -4;
		pendingState = -4;
		stateTimer = 0;
		frameCounter = 0;
		new MusicPlayer();
		gold = 5;
		ready = false;
		pageIndex = 0;
		rowIndex = 0;
		fightStarted = false;
		keyHeld = false;
		savedState = 0;
		trainingLocked = false;
		fadeAlphas = new int[]{285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920,
				-1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216};
		blinkTick = 0;
		logoStep = 0;
		menuOption = 0;
		// 15 px gives 17 wipe strips and 30 px transition cells on the 240-px width.
		cellSize = 15;
		bubbleLength = 0;
		lineLength = 10;
		lineRows = 2;
		dialogText = new char[2][];
		font.getHeight();
		// Measured with a single CJK character so whole-line centring in state 64 can multiply it
		// by the character count.
		chineseCharWidth = font.charWidth('\u5b57');
		titles = new String[]{"\u9b54\u795e\u50b2\u4e16\u5f552", "\u53f0\u7403\u9ad8\u624b-\u82b1\u5f0f\u7ade\u6807\u8d5b",
				"\u62f3\u738b2009-\u5357\u62f3\u5317\u817f"};
		descriptions = new String[]{"\u4e00\u6bb5\u611f\u52a8\u5929\u5730\u7684\u7231\u60c5\u6545\u4e8b\u3002",
				"\u53f0\u7403\u9ad8\u624b\uff0c\u9ad8\u624b\u4e4b\u95f4\u7684\u5bf9\u51b3",
				"\u8c6a\u60c5\u4e07\u4e08\uff0c\u5357\u5317\u529f\u592b\u5c3d\u5728\u96f7\u9706\u4e4b\u95f4"};
		dialogChoice = 0;
	}

}

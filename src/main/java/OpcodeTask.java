/*
 * A TimerTask that performs one screen transition when run. The opcode given at construction picks
 * an optional GameMain action and the GameScreen state to switch to. Once the switch is made,
 * GameMain.paused is set true. Opcodes with no case do nothing but set paused; opcodes 0 and 34
 * call GameMain but leave the state alone.
 */
import java.util.TimerTask;

final class OpcodeTask extends TimerTask {
   /**
    * Fixed at construction, so each task always performs the same transition every time it runs.
    */
   private final byte opcode;

   OpcodeTask(byte opcode) {
      this.opcode = opcode;
   }

   public final void run() {
      // In every case that has both, the GameMain call comes before setState. The second argument
      // to setState is 1 in all cases except opcode 13.
      switch(this.opcode) {
      case -6:
         GameMain.showInfoPanel();
         GameScreen.setState((byte)6, 1);
         break;
      // Opcodes -5 and -2 share one transition.
      case -5:
      case -2:
         GameMain.hideInfoPanel();
         GameScreen.setState((byte)2, 1);
         break;
      case -1:
         GameMain.showInfoPanel();
         GameScreen.setState((byte)5, 1);
         break;
      // Opcodes 0 and 34 only call GameMain and keep the current screen state.
      case 0:
         GameMain.loadGameData();
         break;
      case 2:
         GameMain.showLoading();
         GameScreen.setState(GameMain.pendingState, 1);
         break;
      case 3:
         GameMain.hideLoading();
         GameScreen.setState(GameMain.pendingState, 1);
         break;
      case 4:
         GameMain.loadSpriteData();
         GameScreen.setState((byte)37, 1);
         break;
      case 5:
         GameMain.leaveTrial();
         GameScreen.setState((byte)2, 1);
         break;
      case 6:
         GameMain.loadGame();
         GameScreen.setState((byte)39, 1);
         break;
      case 9:
         GameMain.restartLevel();
         GameScreen.setState((byte)37, 1);
         break;
      case 11:
         GameMain.resetMenu();
         GameScreen.setState((byte)40, 1);
         break;
      case 12:
         GameMain.refreshStageSelect();
         GameScreen.setState((byte)37, 1);
         break;
      case 13:
         // This is the only case that passes 0 as the second argument to setState.
         GameMain.continueLevel();
         GameScreen.setState((byte)41, 0);
         break;
      case 14:
         GameMain.startLevel();
         GameScreen.setState((byte)37, 1);
         break;
      case 17:
         GameMain.resetHeroSelection();
         GameScreen.setState((byte)42, 1);
         break;
      case 18:
         GameMain.openShopPanel();
         GameScreen.setState((byte)61, 1);
         break;
      case 19:
         GameMain.resetHeroData();
         GameScreen.setState((byte)36, 1);
         break;
      case 22:
         GameMain.openHeroPanel();
         GameScreen.setState((byte)44, 1);
         break;
      case 24:
         GameMain.returnToHeroPanel();
         GameScreen.setState((byte)53, 1);
         break;
      // Opcodes 32 to 43 with no GameMain call only switch state, and several share a target: 32,
      // 35, 37 and 41 all go to 57, and 39 and 40 go to 59.
      case 32:
         GameScreen.setState((byte)57, 1);
         break;
      case 33:
         GameScreen.setState((byte)37, 1);
         break;
      case 34:
         GameMain.updateGemPanel();
         break;
      case 35:
         GameScreen.setState((byte)57, 1);
         break;
      case 36:
         GameScreen.setState((byte)45, 1);
         break;
      case 37:
         GameScreen.setState((byte)57, 1);
         break;
      case 39:
         GameScreen.setState((byte)59, 1);
         break;
      case 40:
         GameScreen.setState((byte)59, 1);
         break;
      case 41:
         GameScreen.setState((byte)57, 1);
         break;
      case 42:
         GameMain.startTrial();
         GameScreen.setState((byte)43, 1);
         break;
      case 43:
         GameScreen.setState((byte)60, 1);
         break;
      case 44:
         GameMain.startNewGame();
         GameScreen.setState((byte)61, 1);
         break;
      case 45:
         GameMain.resumeGame();
         GameScreen.setState((byte)37, 1);
         break;
      case 46:
         GameMain.resumeFromPause();
         GameScreen.setState((byte)62, 1);
         break;
      case 47:
         GameMain.leaveMenu();
         GameScreen.setState((byte)61, 1);
         break;
      case 48:
         GameMain.showHeroPanel();
         GameScreen.setState((byte)40, 1);
         break;
      case 49:
         GameMain.showPanelAOnly();
         GameScreen.setState((byte)61, 1);
         break;
      // Image groups are swapped before returning to state 2: group 6 is removed, then groups 7
      // and 5 are loaded in that order.
      case 50:
         RenderQueue.removeImageGroup(6);
         RenderQueue.loadImageGroup(7);
         RenderQueue.loadImageGroup(5);
         GameScreen.setState((byte)2, 1);
         break;
      default:
         break;
      }

      // Reached after every opcode, including those that fall to default.
      GameMain.paused = true;
   }
}

/*
 * Interprets a scene script. buildTree turns a flat list of short-coded entries into a tree of
 * Vectors with nested blocks, and readHeader takes the flag index and the start trigger from the
 * header in code. tick is called repeatedly; it waits for the trigger and then advances the tree.
 * Each executable entry runs once through execute, which changes battle, camera, action-queue or
 * UI state and then calls markDone with the entry's path index. Entries that wait for an outside
 * event return early and finish only when markDone is called later. markDone follows the stored
 * path down from the root, marking the entry done and moving each sequential node's cursor on.
 */
import java.util.Vector;

public final class Script {
   /**
    * 0 reads the scene's own string, int and short tables, 1 the global ones; any other value
    * yields null tables.
    */
   byte kind;
   /**
    * Holds the path string of every stored entry, in creation order. A path such as |5|3 lists one
    * parent-vector index per level, starting from the root.
    */
   private Vector paths = new Vector();
   private Vector rootNode = new Vector();
   /**
    * Index into StringUtil.flags where the script stores its result; a negative value means the
    * script keeps no flag.
    */
   private int stateIndex;
   /**
    * Static, so one value is shared by every script; opcodes 36 and 69 set it.
    */
   static int pauseTicks;
   /**
    * Header read by readHeader: slot 1 is the flag index, slot 2 the trigger text and slot 3 a
    * checked value, all given as table indices.
    */
   short[] code;
   /**
    * Set by opcode 32; tick then ends the run even when the tree is not complete.
    */
   private boolean finished = false;
   /**
    * 0 when the header trigger is an expression; -1 otherwise, in which case tick never sets ready
    * by itself.
    */
   private int mode;
   private String expression;
   /**
    * Latches the start trigger. Once it is true, tick advances the tree on every call until the
    * run ends and clears it.
    */
   boolean ready;

   private String[] getStrings() {
      switch(this.kind) {
      case 0:
         return SceneData.strings;
      case 1:
         return SceneData.globalStrings;
      default:
         return null;
      }
   }

   /**
    * Resolves an argument index to an int through StringUtil.intValue, using the string and int
    * tables chosen by kind.
    */
   final int evaluate(short index) {
      String[] strings = this.getStrings();
      int[] values;
      switch(this.kind) {
      case 0:
         values = SceneData.ints;
         break;
      case 1:
         values = SceneData.globalInts;
         break;
      default:
         values = null;
      }

      return StringUtil.intValue(index, strings, values);
   }

   private boolean check(short index) {
      return StringUtil.hasValue(index, this.getStrings());
   }

   private String getString(short index) {
      return StringUtil.getText(index, this.getStrings());
   }

   /**
    * Argument arrays such as points, paths and resource triples come from the short-array table
    * chosen by kind; callers index the result directly.
    */
   private short[] getShortArray(short index) {
      short[][] arrays;
      switch(this.kind) {
      case 0:
         arrays = SceneData.shorts;
         break;
      case 1:
         arrays = SceneData.globalShorts;
         break;
      default:
         arrays = null;
      }

      return StringUtil.getArray(index, arrays);
   }

   /**
    * Must be called before tick, isFinished or markDone, since all of them read rootNode and
    * paths. The root is sequential (type 1) and has no opening entry, so its first child sits at
    * index 3.
    */
   public final void buildTree(short[][] entries) {
      this.rootNode = this.buildTree(entries, 0, entries.length, "", 1);
   }

   public final void readHeader() {
      this.stateIndex = this.evaluate(this.code[1]);
      String text = this.getString(this.code[2]);
      // The trigger description follows the first space and is split on commas. With no space,
      // indexOf gives -1 and the whole text is kept. For example, a part expression,cond after the
      // space gives mode 0 with expression cond.
      int space = text.indexOf(' ');
      text = text.substring(space + 1, text.length());
      String[] parts = StringUtil.split(text, ",");
      if (parts[0].equals("expression")) {
         this.mode = 0;
         this.expression = parts[1];
      } else {
         // Any first part other than expression leaves the script with no trigger of its own.
         this.mode = -1;
      }

      this.check(this.code[3]);
      // code is cleared here, so it must be set again before readHeader is called another time.
      this.code = null;
   }

   public final void tick() {
      // The script runs only while it has no flag or while its flag is still zero.
      if (this.stateIndex < 0 || StringUtil.flags[this.stateIndex] == 0) {
         if (!this.ready) {
            switch(this.mode) {
            // Only an expression trigger is tested here. Once it holds, ready stays true across
            // ticks until the run ends.
            case 0:
               if (StringUtil.isTrue(this.expression)) {
                  this.ready = true;
               }
            default:
            }
         }

         // Each tick advances the tree once. In a sequential node, advance stops after executing
         // one ordinary step.
         if (this.ready) {
            this.advance(this.rootNode);
            // A run ends when opcode 32 has set finished or when the root itself is done.
            if (this.finished || StringUtil.parseCode((String)this.rootNode.elementAt(1)) == 2) {
               // If opcode 32 stored a non-zero flag, the tree is left as it is and later ticks
               // skip the script. Otherwise the tree is reset so the trigger can start it again.
               if (this.stateIndex < 0 || StringUtil.flags[this.stateIndex] == 0) {
                  this.resetNode(this.rootNode);
               }

               this.ready = false;
               this.finished = false;
            }
         }

      }
   }

   /**
    * A stored entry is the raw entry shifted by two: slot 0 is its status (0 waiting, 1 started, 2
    * done) and slot 1 indexes its path in paths, so entry[2] is the opcode.
    */
   private void addNode(Vector node, short state, String path, short[] entry) {
      short[] stored = new short[entry.length + 2];
      stored[0] = 0;
      // The path is appended before its index is taken, so stored[1] is paths.size() - 1 and every
      // stored entry gets its own path slot, even when entries repeat.
      this.paths.addElement(path);
      stored[1] = (short)(this.paths.size() - 1);
      System.arraycopy(entry, 0, stored, 2, entry.length);
      node.addElement(stored);
   }

   // A node holds its type, its state and the index of its current child, followed by the children.
   private Vector buildTree(short[][] entries, int from, int to, String path, int nodeType) {
      int childIndex = 3;
      Vector node = new Vector();
      node.addElement(nodeType + "");
      node.addElement("0");
      node.addElement("3");
      // A nested call starts just past its opening entry, so entries[from - 1] is that opener. It
      // becomes child 3 and the body starts at child 4.
      if (from > 0) {
         ++childIndex;
         this.addNode(node, (short)0, path + "|" + 3, entries[from - 1]);
      }

      // childIndex follows the position each child will take in node, so a child's path ends with
      // its own index. A nested block counts as one child however many entries it spans.
      for(int i = from; i < to; ++i) {
         String childPath = path + "|" + childIndex++;
         int end;
         // Opening opcodes start nested blocks. 249 up to its 248 builds a type 0 node whose body
         // children all run side by side; 251 to 250, 253 to 252 and 255 to 254 build type 1 nodes
         // that run one child at a time. Every opener needs its closer later in entries.
         switch(entries[i][0]) {
         case 249:
            end = this.findEnd(entries, i, (short)249, (short)248);
            // The range ends at end + 1 so the closing entry becomes the nested node's last child,
            // and i jumps to end so the block's entries are not added again at this level.
            node.addElement(this.buildTree(entries, i + 1, end + 1, childPath, 0));
            i = end;
            break;
         case 251:
            end = this.findEnd(entries, i, (short)251, (short)250);
            node.addElement(this.buildTree(entries, i + 1, end + 1, childPath, 1));
            i = end;
            break;
         case 253:
            end = this.findEnd(entries, i, (short)253, (short)252);
            node.addElement(this.buildTree(entries, i + 1, end + 1, childPath, 1));
            i = end;
            break;
         case 255:
            end = this.findEnd(entries, i, (short)255, (short)254);
            node.addElement(this.buildTree(entries, i + 1, end + 1, childPath, 1));
            i = end;
            break;
         default:
            this.addNode(node, (short)0, childPath, entries[i]);
         }
      }

      return node;
   }

   /**
    * Finds the first direct entry child with opcode 247, the point that splits a 255 block into
    * the steps taken when its check holds and those taken when it fails. Nested blocks are not
    * searched, and -1 means there is no such child.
    */
   private int findMarker(Vector node) {
      for(int i = 3; i < node.size(); ++i) {
         Object child = node.elementAt(i);
         if (!(child instanceof Vector)) {
            short[] entry = (short[])child;
            if (entry[2] == 247) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Depth counts only the given opener and closer, so same-kind blocks nested inside are stepped
    * over and other kinds are ignored. Called at the opener, depth becomes 1 at once; for 251,
    * 251, 250, 250 from index 0 the result is 3. Returns -1 if the closer never balances.
    */
   private int findEnd(short[][] entries, int from, short open, short close) {
      int depth = 0;

      for(int i = from; i < entries.length; ++i) {
         short opcode = entries[i][0];
         if (opcode == open) {
            ++depth;
         } else if (opcode == close && --depth == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Completes the entry with the given path index. Its path is followed down from the root so
    * every node on the way can update its state and cursor.
    */
   public final void markDone(int index) {
      String path = (String)this.paths.elementAt(index);
      this.updateNode(this.rootNode, path);
   }

   /**
    * Follows the path one level per call and returns the node's new state: 2 when done, 0
    * otherwise.
    */
   private short updateNode(Vector node, String path) {
      int size = node.size();
      if (size <= 0) {
         return 2;
      } else {
         // A path starts with '|', so this level's segment runs from index 1 to the next '|', or
         // to the end on the last level. For |5|3, this node uses child 5 and passes |3 down.
         int separator = path.indexOf('|', 1);
         if (separator == -1) {
            separator = path.length();
         }

         int type = StringUtil.parseCode((String)node.elementAt(0));
         int index = StringUtil.parseCode(path.substring(1, separator));
         switch(type) {
         // A type 0 node is done only when every body child is done; the opener at 3 and the
         // closer at the end are left out of the count. The named child is marked or updated
         // during the same pass.
         case 0:
            int state = 2;

            for(int i = 4; i < node.size() - 1; ++i) {
               Object child = node.elementAt(i);
               if (!(child instanceof Vector)) {
                  short[] entry = (short[])child;
                  if (i == index) {
                     entry[0] = 2;
                  }

                  if (entry[0] != 2) {
                     state = 0;
                  }
               } else {
                  Vector childNode = (Vector)child;
                  if (i == index) {
                     if (this.updateNode(childNode, path.substring(separator, path.length())) != 2) {
                        state = 0;
                     }
                  } else if (StringUtil.parseCode((String)childNode.elementAt(1)) != 2) {
                     state = 0;
                  }
               }
            }

            node.setElementAt(state + "", 1);
            return (short)state;
         // A type 1 node moves its cursor on by one from its own value each time a direct child
         // finishes. It is done when the finished child is its last one, which for a nested block
         // is the closing entry.
         case 1:
            Object target = node.elementAt(index);
            if (!(target instanceof Vector)) {
               node.setElementAt(StringUtil.parseCode((String)node.elementAt(2)) + 1 + "", 2);
               ((short[])target)[0] = 2;
               if (index == node.size() - 1) {
                  node.setElementAt("2", 1);
                  return 2;
               }

               return 0;
            } else if (this.updateNode((Vector)target, path.substring(separator, path.length())) == 2) {
               node.setElementAt(StringUtil.parseCode((String)node.elementAt(2)) + 1 + "", 2);
               if (index == node.size() - 1) {
                  node.setElementAt("2", 1);
                  return 2;
               }

               return 0;
            }

            return 0;
         }

         // Nodes of any other type report done.
         return 2;
      }
   }

   private void advance(Vector node) {
      if (node.size() > 0) {
         // A node already in state 2 is skipped, and so are all its children.
         if (StringUtil.parseCode((String)node.elementAt(1)) != 2) {
            switch(StringUtil.parseCode((String)node.elementAt(0))) {
            case 0:
               // Type 0 gives every body child a turn on each call. execute acts only on a waiting
               // entry, so each entry still runs once per reset.
               for(int i = 4; i < node.size() - 1; ++i) {
                  Object child = node.elementAt(i);
                  if (child instanceof Vector) {
                     this.advance((Vector)child);
                  } else {
                     this.execute((short[])child);
                  }
               }
               break;
            case 1:
               // Type 1 works only from the child at its cursor.
               int current = StringUtil.parseCode((String)node.elementAt(2));
               Object item = node.elementAt(current);
               if (item instanceof Vector) {
                  this.advance((Vector)item);
                  break;
               }

               short[] entry = (short[])item;
               int last;
               switch(entry[2]) {
               // Reaching 247 means the steps before it were the ones taken. The cursor jumps to
               // the closing entry, which is then marked done and so completes the node.
               case 247:
                  last = node.size() - 1;
                  node.setElementAt(last + "", 2);
                  this.markDone(((short[])node.elementAt(last))[1]);
                  break;
               // A closer ends its block by marking itself done; because it is the last child, the
               // node becomes done.
               case 248:
               case 250:
               case 254:
                  node.setElementAt(StringUtil.parseCode((String)node.elementAt(2)) + 1 + "", 2);
                  this.markDone(entry[1]);
                  break;
               // Openers are passed over, and the following child is run in the same call.
               case 249:
               case 251:
                  node.setElementAt(StringUtil.parseCode((String)node.elementAt(2)) + 1 + "", 2);
                  this.advance(node);
                  break;
               // 252 closes a loop: the cursor goes back to 3, the 253 opener, whose check is made
               // again.
               case 252:
                  node.setElementAt("" + 3, 2);
                  this.advance(node);
                  break;
               case 253:
                  // While the check on entry[3] holds, each pass resets the node so every step in
                  // the body runs again, then continues from child 4. When the check fails, the
                  // node is completed through its closer.
                  if (this.check(entry[3])) {
                     this.resetNode(node);
                     ++current;
                     node.setElementAt(current + "", 2);
                     this.advance(node);
                     break;
                  }

                  last = node.size() - 1;
                  node.setElementAt(last + "", 2);
                  this.markDone(((short[])node.elementAt(last))[1]);
                  return;
               case 255:
                  // When the check holds, the steps right after 255 run. Otherwise the cursor
                  // moves past the 247 marker, or the node completes at once if there is no
                  // marker.
                  if (this.check(entry[3])) {
                     ++current;
                  } else {
                     int marker = this.findMarker(node);
                     if (marker == -1) {
                        last = node.size() - 1;
                        node.setElementAt(last + "", 2);
                        this.markDone(((short[])node.elementAt(last))[1]);
                        return;
                     }

                     current = marker + 1;
                  }

                  node.setElementAt(current + "", 2);
                  this.advance(node);
                  break;
               // An ordinary step runs and then stops; the tree moves on only after that step is
               // marked done through markDone.
               default:
                  this.execute(entry);
                  return;
               }
               break;
            default:
               break;
            }

         }
      }
   }

   /**
    * Sets this node and every nested node back to state 0 with cursor 3, and every entry back to
    * waiting; node types are kept.
    */
   private void resetNode(Vector node) {
      for(int i = 0; i < node.size(); ++i) {
         Object child = node.elementAt(i);
         switch(i) {
         case 0:
            break;
         case 1:
            node.setElementAt("0", 1);
            break;
         case 2:
            node.setElementAt("3", 2);
            break;
         default:
            if (child instanceof Vector) {
               this.resetNode((Vector)child);
            } else {
               short[] entry = (short[])child;
               entry[0] = 0;
            }
         }
      }

   }

   private void execute(short[] entry) {
      // An entry runs only while it is waiting and is marked started first, so advance reaching it
      // again before a reset does nothing. Arguments from entry[3] on are table indices resolved
      // through evaluate, check, getString or getShortArray.
      if (entry[0] == 0) {
         entry[0] = 1;
         switch(entry[2]) {
         case 1: {
            short[] point = this.getShortArray(entry[3]);
            BattleScene.cameraTargetX = point[0];
            BattleScene.cameraTargetY = point[1];
            MapView.followTarget = true;
            // Returning here skips markDone; the step finishes later, when the callback reports
            // back with entry[1].
            GameMain.screen.setCallback(this, entry[1]);
            return;
         }
         case 2: {
            int key = this.evaluate(entry[3]);
            int type = this.evaluate(entry[4]);
            int start = this.evaluate(entry[5]);
            int flag = this.evaluate(entry[6]) == 0 ? 0 : 1;
            int option = this.evaluate(entry[7]);
            int count = this.evaluate(entry[8]);
            int endMode = this.evaluate(entry[9]);
            int target = this.evaluate(entry[10]);
            // endMode picks the end value: 0 gives start + 1000, 1 gives 6000, 2 gives 0, and any
            // other value gives start + 1016. With start 200, these are 1200, 6000, 0 and 1216.
            int end = start + 1000 + 16;
            switch(endMode) {
            case 0:
               end = start + 1000;
               break;
            case 1:
               end = 6000;
               break;
            case 2:
               end = 0;
               break;
            default:
               break;
            }

            ActionQueue.enqueueDetailed(type, start, key, flag, end, option, target, 0, count);
            break;
         }
         case 3:
            ActionQueue.removeByTag(this.evaluate(entry[3]));
            break;
         case 4: {
            int key = this.evaluate(entry[3]);
            int type = this.evaluate(entry[5]);
            int start = this.evaluate(entry[6]);
            int flag = this.evaluate(entry[7]) == 0 ? 0 : 1;
            int option = this.evaluate(entry[8]);
            int count = this.evaluate(entry[9]);
            // Like opcode 2, but the arguments sit one slot later, and endMode 0 also takes the
            // start + 1016 default.
            int endMode = this.evaluate(entry[10]);
            int target = this.evaluate(entry[11]);
            int end = start + 1000 + 16;
            switch(endMode) {
            case 1:
               end = 6000;
               break;
            case 2:
               end = 0;
               break;
            default:
               break;
            }

            ActionQueue.enqueueDetailed(type, start, key, flag, end, option, target, 0, count);
            break;
         }
         case 5: {
            short[] enabled = this.getShortArray(entry[3]);

            // All menu flags are cleared first, then each listed one is set. A listed value
            // outside 0 to length - 1 matches no flag, and a null list leaves every flag off.
            for(int i = 0; i < GameMain.menuFlags.length; ++i) {
               GameMain.menuFlags[i] = false;
            }

            if (enabled != null) {
               for(int i = 0; i < enabled.length; ++i) {
                  for(int flagIndex = 0; flagIndex < GameMain.menuFlags.length; ++flagIndex) {
                     if (enabled[i] == flagIndex) {
                        GameMain.menuFlags[flagIndex] = true;
                        break;
                     }
                  }
               }
            }
            break;
         }
         case 6:
            BattleScene.overlayVisible = this.check(entry[3]);
            switch(this.evaluate(entry[4])) {
            case 0:
               BattleScene.overlayColor = -2013265920;
               break;
            case 1:
               BattleScene.overlayColor = -1996554240;
               break;
            default:
               BattleScene.overlayColor = -1996488705;
            }

            // Depth values other than 0, 1 and 2 keep the previous overlay depth.
            switch(this.evaluate(entry[5])) {
            case 0:
               BattleScene.overlayDepth = 0;
               break;
            case 1:
               BattleScene.overlayDepth = 3000;
               break;
            case 2:
               BattleScene.overlayDepth = 5000;
               break;
            default:
               break;
            }

            this.markDone(entry[1]);
            return;
         case 7:
            GameMain.startFlash(this.evaluate(entry[3]), this.evaluate(entry[4]));
            break;
         case 8:
            GameMain.shakeTicks = this.evaluate(entry[3]);
            break;
         case 9:
            MapView.weatherMode = this.evaluate(entry[3]);
            break;
         case 32: {
            // Ends the run: the value goes into the script's flag if it has one, and tick sees
            // finished right after this advance.
            int value = this.evaluate(entry[3]);
            if (this.stateIndex >= 0) {
               StringUtil.flags[this.stateIndex] = (byte)value;
            }

            if (BattleScene.finishOnScriptEnd) {
               BattleScene.finishStage();
            }

            this.finished = true;
            break;
         }
         case 33: {
            int talkType = this.evaluate(entry[3]);
            int talkMode = this.evaluate(entry[4]);
            // Talk type 0 always uses mode 1, whatever mode was given.
            if (talkType == 0) {
               talkMode = 1;
            }

            GameScreen.startTalk((byte)talkType, (byte)talkMode, this.evaluate(entry[5]), this.getString(entry[6]), this.getString(entry[7]));
            break;
         }
         case 34:
            SceneData.playerControl = this.check(entry[3]);
            break;
         case 35:
            StringUtil.setVar(this.getString(entry[3]), this.getString(entry[4]));
            break;
         case 36:
            pauseTicks = this.evaluate(entry[3]);
            break;
         case 37: {
            boolean option = this.check(entry[3]);
            GameScreen.startList(this.getString(entry[4]), StringUtil.split(this.getString(entry[5]), ","), option);
            break;
         }
         case 39: {
            int value = RenderQueue.randomBetween(this.evaluate(entry[4]), this.evaluate(entry[5]));
            StringUtil.setVar(this.getString(entry[3]), value + "");
            break;
         }
         case 40:
            GameScreen.startBubbleText(StringUtil.split(this.getString(entry[3]), "/"));
            break;
         case 41: {
            int item = this.evaluate(entry[3]);
            // Nothing is selected when canSend rejects the item; the step finishes either way.
            if (PayPoint.canSend(item)) {
               PayPoint.select(item);
            }
            break;
         }
         case 42: {
            // Resets another script: clearing its flag and its tree lets its tick run it again.
            int objectIndex = this.evaluate(entry[3]);
            if (SceneData.globalObjects[objectIndex].stateIndex >= 0) {
               StringUtil.flags[SceneData.globalObjects[objectIndex].stateIndex] = 0;
            }

            SceneData.globalObjects[objectIndex].resetNode(SceneData.globalObjects[objectIndex].rootNode);
            break;
         }
         case 43:
            this.getString(entry[3]);
            this.evaluate(entry[4]);
            break;
         case 64:
            // Opcode 64 sizes the path table that opcode 65 fills by index.
            BattleScene.paths = new short[this.evaluate(entry[3])][][];
            break;
         case 65:
            BattleScene.setPath(this.evaluate(entry[3]), this.getShortArray(entry[4]));
            break;
         case 66:
            BattleScene.addWave(this.evaluate(entry[3]), this.evaluate(entry[4]), this.evaluate(entry[5]));
            break;
         case 67:
            BattleScene.spawnWave();
            break;
         case 68: {
            short[] point = this.getShortArray(entry[3]);
            BattleScene.cameraTargetX = point[0];
            BattleScene.cameraTargetY = point[1];
            // The cursor sits 12 to the right of and 36 below the point; for point (100, 200) it
            // is (112, 236).
            BattleScene.cursorX = (short)(point[0] + 12);
            BattleScene.cursorY = (short)(point[1] - 12 + 48);
            break;
         }
         case 69: {
            short[] path = this.getShortArray(entry[3]);
            BattleScene.showPaths(path);
            BattleScene.pathArrowTimer = 60;
            pauseTicks = 30;
            break;
         }
         case 70:
            BattleScene.uiState = 3;
            BattleScene.waveBannerTimer = 90;
            break;
         case 71:
            // Like opcode 1, opcodes 71, 96, 100, 107 and 108 return before markDone. The step
            // stays started and its node holds there until markDone is called with entry[1].
            BattleScene.waitingForEnemies = true;
            BattleScene.triggerOnClear = true;
            BattleScene.setScript(this, entry[1]);
            return;
         case 72:
            BattleScene.finishOnScriptEnd = true;
            break;
         case 73:
            BattleScene.uiState = 2;
            break;
         case 96:
            BattleScene.triggerOnCursor = true;
            BattleScene.triggerCursorX = this.evaluate(entry[3]);
            BattleScene.triggerCursorY = this.evaluate(entry[4]);
            BattleScene.setScript(this, entry[1]);
            return;
         case 100:
            BattleScene.triggerTowerName = this.getString(entry[3]);
            BattleScene.triggerTowerPos = this.getShortArray(entry[4]);
            BattleScene.triggerOnTower = true;
            BattleScene.setScript(this, entry[1]);
            return;
         case 101: {
            short[] points = this.getShortArray(entry[3]);
            // Points come as flat x, y pairs; an odd trailing value is dropped, so five values
            // give two points. The third slot of each point starts at 0.
            DataLoader.createPoints = new short[points.length / 2][3];

            for(int i = 0; i < DataLoader.createPoints.length; ++i) {
               DataLoader.createPoints[i][0] = points[i << 1];
               DataLoader.createPoints[i][1] = points[(i << 1) + 1];
               DataLoader.createPoints[i][2] = 0;
            }
            break;
         }
         case 102:
            BattleScene.hintVisible = this.check(entry[3]);
            BattleScene.hintText = this.getString(entry[4]);
            break;
         case 104: {
            short[] resources = this.getShortArray(entry[3]);
            // Gold and souls are replaced outright, while lives are added to the current count.
            BattleScene.goldCount = resources[0];
            BattleScene.soulCount = resources[1];
            BattleScene.lives += resources[2];
            // Lives added here are capped at maxLives.
            BattleScene.lives = Math.min(BattleScene.lives, BattleScene.maxLives);
            break;
         }
         case 105:
            this.check(entry[3]);
            break;
         case 106:
            BattleScene.requiredTarget = new short[2];
            BattleScene.requiredTarget = this.getShortArray(entry[3]);
            // A target of (0, 0) means no required target and is stored as null.
            if (BattleScene.requiredTarget[0] == 0 && BattleScene.requiredTarget[1] == 0) {
               BattleScene.requiredTarget = null;
            }
            break;
         case 107:
            BattleScene.triggerOnTarget = true;
            BattleScene.setScript(this, entry[1]);
            return;
         case 108:
            BattleScene.triggerOnStats = true;
            BattleScene.triggerStats[0] = (short)this.evaluate(entry[3]);
            BattleScene.triggerStats[1] = (short)this.evaluate(entry[4]);
            BattleScene.triggerStats[2] = (short)this.evaluate(entry[5]);
            BattleScene.setScript(this, entry[1]);
            return;
         case 109: {
            int hero = this.evaluate(entry[3]);
            int cost = this.evaluate(entry[4]);
            // The cost is stored as a byte, so values above 127 wrap.
            GameMain.towerUnlocks[hero] = (byte)cost;
            break;
         }
         default:
            break;
         }

         // Immediate steps finish here. This moves the enclosing node's cursor on, ready for the
         // next advance.
         this.markDone(entry[1]);
      }
   }

   public final boolean isFinished() {
      // Advances the tree once and reports whether the root is done. Unlike tick, it ignores both
      // the trigger and the flag.
      this.advance(this.rootNode);
      return StringUtil.parseCode((String)this.rootNode.elementAt(1)) == 2;
   }
}

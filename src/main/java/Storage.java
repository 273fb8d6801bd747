/*
 * Persists game data in a single record store. Every operation opens the store and closes it again
 * when done. initStore creates three records on an empty store: records 1 and 2 start as four zero
 * bytes, and record 3 holds the pay counts. saveState serializes game state from many classes into
 * record 1 in a fixed field order, and loadState reads it back in the same order. loadPayData and
 * savePayData move PayPoint.remainingSends to and from record 3.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Storage {
    private static String storeName = "SG_QJSHTFSW";
    private static byte version = 2;
    private static RecordStore store;

    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }

    }

    private static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public static void initStore() {
        openStore();

        try {
            // Runs only when the store is empty. A new store numbers its records 1, 2 and 3 in the
            // order they are added.
            if (store.getNumRecords() < 1) {
                byte[] init = new byte[]{0, 0, 0, 0};
                store.addRecord(init, 0, init.length);
                store.addRecord(init, 0, init.length);
                // PayPoint.remainingSends must already be filled by PayPoint's loadConfig, because
                // its current contents become record 3.
                store.addRecord(PayPoint.remainingSends, 0, PayPoint.remainingSends.length);
            }
        } catch (Exception e) {
        }

        closeStore();
    }

    static void loadPayData() {
        openStore();

        try {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(store.getRecord(3));
            DataInputStream dataInputStream = new DataInputStream(byteInputStream);

            // Fills the array up to its length. Bytes past the end of a shorter record leave the
            // remaining counts unchanged.
            dataInputStream.read(PayPoint.remainingSends);
            dataInputStream.close();
        } catch (Exception e) {
        }

        closeStore();
    }

    public static void savePayData() {
        openStore();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.write(PayPoint.remainingSends);
            byte[] data = bytes.toByteArray();
            store.setRecord(3, data, 0, data.length);
            bytes.close();
            out.close();
        } catch (Exception e) {
        }

        closeStore();
    }

    /**
     * Array lengths are not stored. loadState must see the same array sizes and read each field
     * with the same type and in the same order, or every later value shifts.
     */
    static boolean saveState(int idx) {
        try {
            openStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(GameScreen.instance.menuMode);

            for(int i = 0; i < GameMain.heroStatus.length; ++i) {
                out.writeShort(GameMain.heroStatus[i]);
            }

            for(int i = 0; i < GameMain.towerUnlocks.length; ++i) {
                out.writeShort(GameMain.towerUnlocks[i]);
            }

            for(int i = 0; i < GameMain.equipmentOwned.length; ++i) {
                out.writeShort(GameMain.equipmentOwned[i]);
            }

            for(int i = 0; i < GameMain.heroList.length; ++i) {
                out.writeShort(GameMain.heroList[i]);
            }

            // Writes each hero as a short level, an int exp and one short per equipment slot.
            for(int i = 0; i < GameMain.heroes.length; ++i) {
                out.writeShort(GameMain.heroes[i].level);
                out.writeInt(GameMain.heroes[i].exp);

                int j;
                for(j = 0; j < GameMain.heroes[i].equipmentIds.length; ++j) {
                    out.writeShort(GameMain.heroes[i].equipmentIds[j]);
                }

                // The equipment flags are written inside the heroes loop, once per hero. loadState
                // reads them the same way, so the last pass wins.
                for(j = 0; j < GameMain.equipment.length; ++j) {
                    for(int k = 0; k < GameMain.equipment[j].flags.length; ++k) {
                        out.writeByte(GameMain.equipment[j].flags[k]);
                    }
                }
            }

            for(int i = 0; i < BattleScene.bestScores.length; ++i) {
                out.writeInt(BattleScene.bestScores[i]);
            }

            for(int i = 0; i < BattleScene.unitLevels.length; ++i) {
                out.writeByte(BattleScene.unitLevels[i]);
            }

            out.writeShort(BattleScene.battleCounter);
            out.writeInt(GameMain.money);
            out.writeInt(BattleScene.stageIndex);

            // Stored as a single byte and read back with readByte, so it comes back as a signed
            // byte.
            out.writeByte(BattleScreen.currentLevel);
            for(int i = 0; i < BattleScene.unitStars.length; ++i) {
                out.writeByte(BattleScene.unitStars[i]);
            }
            for(int i = 0; i < StringUtil.flags.length; ++i) {
                out.writeByte(StringUtil.flags[i]);
            }
            out.writeShort(GameMain.selectedHero);
            for(int i = 0; i < GameMain.gemCounts.length; ++i) {
                out.writeShort(GameMain.gemCounts[i]);
            }

            // writeShort keeps only the low 16 bits of the value.
            out.writeShort(GameScreen.gold);

            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();

            // If overwriting record 1 fails, the data is added as a new record instead.
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
    }

    /**
     * Returns true only when every field is read. If a read fails partway, such as a short record
     * ending early, it returns false, but the fields already read keep their new values.
     */
    static boolean loadState(int idx) {
        try {
            openStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            GameScreen.instance.menuMode = in.readByte();
            for(int i = 0; i < GameMain.heroStatus.length; ++i) {
                GameMain.heroStatus[i] = in.readShort();
            }

            for(int i = 0; i < GameMain.towerUnlocks.length; ++i) {
                GameMain.towerUnlocks[i] = in.readShort();
            }

            for(int i = 0; i < GameMain.equipmentOwned.length; ++i) {
                GameMain.equipmentOwned[i] = in.readShort();
            }

            for(int i = 0; i < GameMain.heroList.length; ++i) {
                GameMain.heroList[i] = in.readShort();
            }

            for(int i = 0; i < GameMain.heroes.length; ++i) {
                GameMain.heroes[i].level = in.readShort();
                GameMain.heroes[i].exp = in.readInt();

                int j;
                for(j = 0; j < GameMain.heroes[i].equipmentIds.length; ++j) {
                    GameMain.heroes[i].equipmentIds[j] = in.readShort();
                }

                for(j = 0; j < GameMain.equipment.length; ++j) {
                    for(int k = 0; k < GameMain.equipment[j].flags.length; ++k) {
                        GameMain.equipment[j].flags[k] = in.readByte();
                    }
                }
            }

            for(int i = 0; i < BattleScene.bestScores.length; ++i) {
                BattleScene.bestScores[i] = in.readInt();
            }

            for(int i = 0; i < BattleScene.unitLevels.length; ++i) {
                BattleScene.unitLevels[i] = in.readByte();
            }

            BattleScene.battleCounter = in.readShort();
            GameMain.money = in.readInt();
            BattleScene.stageIndex = in.readInt();

            BattleScreen.currentLevel = in.readByte();

            for(int i = 0; i < BattleScene.unitStars.length; ++i) {
                BattleScene.unitStars[i] = in.readByte();
            }

            for(int i = 0; i < StringUtil.flags.length; ++i) {
                StringUtil.flags[i] = in.readByte();
            }

            GameMain.selectedHero = in.readShort();
            for(int i = 0; i < GameMain.gemCounts.length; ++i) {
                GameMain.gemCounts[i] = in.readShort();
            }
            GameScreen.gold = in.readShort();
            bytes.close();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
    }
}

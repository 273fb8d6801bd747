/*
 * Drives short sprite animations, each stored as an int array in a shared Vector. Callers add
 * entries with enqueue or enqueueDetailed, and update is called once per tick. Each call counts
 * down an entry's start delay, queues the entry's current motion frame with RenderQueue at the
 * entry's position and depth, and moves to the next frame when that frame's tick count runs out.
 * After the last frame an entry either rewinds for another loop or is removed, and removeByTag
 * drops entries early by their tag.
 */
import java.util.Vector;

public final class ActionQueue {
    // entry layout: x, y, frame, slot, flip, layer, frame ticks, loops, tag, delay, minimum frames
    public static Vector entries = new Vector();
    private static short currentSlot;

    static {
        currentSlot = 0;
    }

    /**
     * Field 7 of -1 loops forever, so the frame is rewound. Otherwise the loop count is
     * decremented and the entry is removed when it reaches 0. The return value is index - 1 after
     * a removal, so the caller's i++ lands on the element that shifted into this slot. For
     * example, loops 1 becomes 0 and the entry is removed.
     */
    private static int consumeEntry(int[] entry, int index) {
        if (entry[7] == -1 || --entry[7] != 0) {
            entry[2] = 0;
            return index;
        }
        entries.removeElementAt(index);
        return index - 1;
    }

    public static void update() {
        for (int i = 0; i < entries.size(); i++) {
            int[] entry =
                    (int[])entries.elementAt(i);
            // While the start delay is positive, the entry only counts down and draws nothing.
            if (entry[9] > 0) {
                entry[9]--;
                continue;
            }
            short slot = (short)entry[3];
            byte[][] motion = DataLoader.motionData[slot][0];
            // Frames past the motion's end are silent padding that counts up to the minimum frame
            // count in field 10.
            if (entry[2] >= motion.length) {
                entry[2]++;
                if (entry[2] >= entry[10]) {
                    i = consumeEntry(entry, i);
                }
                continue;
            }
            currentSlot = slot;
            // If the slot's image is not loaded, the entry is dropped, and i-- keeps the next
            // entry from being skipped.
            if (RenderQueue.getImage(3, currentSlot) == null) {
                entries.removeElementAt(i--);
                continue;
            }
            int depth = entry[5];
            int imageIndex = RenderQueue.getMotionValue(motion[entry[2]], 0);
            int baseFlip = RenderQueue.getMotionValue(motion[entry[2]], 1);
            // A flip flag of 1 toggles the flip bit stored in the motion frame.
            byte flip = (byte)(entry[4] == 1 ? baseFlip ^ 1 : baseFlip);
            int offsetX = -RenderQueue.getMotionValue(motion[entry[2]], 3);
            int flippedOffsetX = -RenderQueue.getMotionValue(motion[entry[2]], 4);
            int offsetY = -RenderQueue.getMotionValue(motion[entry[2]], 5);
            // The render path depends on what is loaded for the slot: a plain image, an image cut
            // by clip data, or a sprite built from frame and clip data.
            if (DataLoader.clipData[slot] == null) {
                RenderQueue.queueImageById(3, currentSlot, entry[0] + (entry[4] == 0 ? offsetX : flippedOffsetX),
                        entry[1] + offsetY, (byte)2, flip, depth);
            } else if (DataLoader.frameData[slot] == null) {
                RenderQueue.queueImageFromBytes(3, currentSlot, entry[0] + (entry[4] == 0 ? offsetX : flippedOffsetX),
                        entry[1] + offsetY, DataLoader.clipData[slot][imageIndex], (byte)2, flip, depth);
            } else {
                RenderQueue.queueSprite(3, currentSlot, DataLoader.frameData[slot], DataLoader.clipData[slot],
                        entry[0] + (entry[4] == 0 ? offsetX : flippedOffsetX), entry[1] + offsetY, imageIndex, flip != 0, (byte)2, depth);
            }
            // The frame's tick count is loaded from motion field 2 only when the previous count
            // has run out.
            if (entry[6] <= 0) {
                entry[6] = RenderQueue.getMotionValue(motion[entry[2]], 2);
            }
            // With 3 motion frames and a minimum of 5, the frame index becomes 3 here. The padding
            // branch then takes it to 4 and then 5, and at 5 the entry is consumed. That gives two
            // extra ticks with nothing drawn.
            if (--entry[6] <= 0 && ++entry[2] >= Math.max(entry[10], motion.length)) {
                i = consumeEntry(entry, i);
            }
        }
    }

    public static void enqueue(int x, int y, int slot, int flip, int depth) {
        // Plays once, with tag -1 and no minimum frame count.
        enqueueDetailed(x, y, slot, flip, depth, 1, -1, 0, 0);
    }

    public static void enqueueDetailed(int x, int y, int slot, int flip, int depth, int loops, int tag, int unused, int minFrames) {
        // minFrames is stored at index 10. The start delay at index 9
        // always begins at 0, and unused is not stored.
        entries.addElement(new int[]{x, y, 0, slot, flip, depth, 0, loops, tag, 0, minFrames});
    }

    public static void removeByTag(int tag) {
        // Walks backward so that removing an element does not shift an entry that has not been
        // checked yet.
        for (int i = entries.size() - 1; i >= 0; i--) {
            int[] entry = (int[])entries.elementAt(i);
            if (entry[8] == tag) {
                entries.removeElementAt(i);
            }
        }
    }

}

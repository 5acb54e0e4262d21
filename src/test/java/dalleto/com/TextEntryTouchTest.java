package dalleto.com;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 31: the multi-tap keypad, and on the touch device the on-screen keypad and the gestures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextEntryTouchTest {
    static BookCanvas c;
    static short[][] menuBoxes;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        Emulator.unlock();
        c = Emulator.canvas;
        Emulator.paint();
        menuBoxes = (short[][]) field(DrawerPanel.class, "hitBoxes").get(c.drawerPanel);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
    }

    /** A press, moves in 12 px steps 300 ms apart (each a drag step), and a release. */
    static void drag(int x, int y, int dx, int dy) throws Exception {
        Emulator.paint(); // what the user sees: screens set the keypad's icons while painting
        display().pointerPressed(x, y);
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 12;
        for (int i = 1; i <= steps; i++) {
            Thread.sleep(300);
            display().pointerDragged(x + dx * i / steps, y + dy * i / steps);
        }
        display().pointerReleased(x + dx, y + dy);
        Thread.sleep(150);
        Emulator.settle();
    }

    static void expect(final int value, final Field field, final Object owner) throws Exception {
        Emulator.waitFor(field.getName() + " " + value, new Emulator.Check() {
            public boolean ok() throws Exception {
                return field.getInt(owner) == value;
            }
        });
    }

    static void tapMenuEntry(int entry) throws Exception {
        Thread.sleep(800); // the grid's cursor animation holds the selection meanwhile
        drag(menuBoxes[entry][0] + 5, menuBoxes[entry][1] + 5, 0, 0);
    }

    static void waitForCommit() throws Exception {
        Emulator.waitFor("the glyph to commit", new Emulator.Check() {
            public boolean ok() {
                return c.keypad.needsRedraw;
            }
        });
    }

    @Test
    public void a_keypadCyclesLettersSwitchesModesAndDeletes() throws Exception {
        drag(120, 150, 30, 0); // a drag to the right moves the main menu's cursor
        assertEquals(1, field(DrawerPanel.class, "selected").get(c.drawerPanel));
        drag(120, 150, -30, 0);
        tapMenuEntry(2);
        assertEquals(5, BookCanvas.screenMode);
        Emulator.key(50);
        Emulator.key(50); // the same key again: the group's next cell
        final int[] group = new int[1];
        javax.microedition.lcdui.Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
            public void run() { // holds the event thread past the timeout, as a long paint does
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                group[0] = PersianKeypad.getGroupIndex(c.keypad);
            }
        });
        waitForCommit();
        assertEquals("the timeout's reset waits for the event thread", 2, group[0]);
        assertEquals(11, c.keypad.getEntry(0));
        for (int i = 0; i < 4; i++) {
            Emulator.key(42); // the mode picker, on its fourth cell: digits
        }
        waitForCommit();
        Emulator.key(53);
        assertTrue(c.keypad.needsRedraw); // digits commit at once
        assertEquals(211, c.keypad.getEntry(1));
        Emulator.key(35);
        Emulator.key(35);
        assertEquals(0, c.keypad.getEntryCount());
        Emulator.key(42); // back to letters
        waitForCommit();
        Emulator.key(48); // a separator, then two joining letters
        Emulator.key(48);
        Emulator.key(48);
        waitForCommit();
        Emulator.key(50);
        waitForCommit();
        Emulator.key(52);
        waitForCommit();
        assertEquals(3, c.keypad.getEntryCount());
        for (int i = 0; i < 3; i++) Emulator.key(35);
    }

    @Test
    public void b_onScreenKeypadAndGesturesDriveMenuContentsAndPage() throws Exception {
        Emulator.paint();
        int[][][] keys = (int[][][]) field(VirtualKeypad.class, "keyBounds").get(c.virtualKeypad);
        drag(keys[1][2][0] + 5, keys[1][2][1] + 5, 0, 0); // 2
        drag(keys[2][1][0] + 5, keys[2][1][1] + 5, 0, 0); // 4
        drag(keys[1][2][0] + 5, keys[1][2][1] + 5, 0, 0); // 2
        waitForCommit();
        assertEquals(3, c.keypad.getEntryCount());
        int softKeys = keys[3][3][1] + keys[3][3][1] - keys[2][3][1] + 4;
        drag(BookCanvas.screenWidth - 5, softKeys, 0, 0); // right soft key: search
        Emulator.waitFor("the hit list", new Emulator.Check() {
            public boolean ok() {
                return c.scrollMenu != null && c.signProgressBar == null;
            }
        });
        drag(5, softKeys, 0, 0); // left soft key: back to the field, then to the main menu
        Emulator.waitFor("the field again", new Emulator.Check() {
            public boolean ok() {
                return c.scrollMenu == null;
            }
        });
        Thread.sleep(300);
        drag(5, softKeys, 0, 0);
        for (int i = 0; i < 40 && BookCanvas.screenMode != 1; i++) {
            Emulator.paint();
            Thread.sleep(50);
        }
        assertEquals(1, BookCanvas.screenMode);
        tapMenuEntry(0);
        assertEquals(2, BookCanvas.screenMode);
        Field row = field(BookPageView.class, "currentIndex");
        drag(120, 100, 0, 40); // down
        expect(1, row, c.bookPageView);
        Thread.sleep(500);
        short[][] rows = (short[][]) field(BookPageView.class, "hitBoxes").get(c.bookPageView);
        drag(rows[1][0] + 5, rows[1][1] + 5, 0, 0); // tap the chapter
        assertEquals(3, BookCanvas.screenMode);
        drag(120, 140, 0, -40); // up: the rows scroll
        assertTrue(c.reader.pageIndex > 0);
        Emulator.key(-4);
        assertEquals(1, c.bookPage.pageIndex);
        drag(150, 120, -40, 0); // left: the chunk before
        assertEquals(0, c.bookPage.pageIndex);
    }
}

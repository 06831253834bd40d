/*
 * Test harness shared by every test. It starts the MIDlet once in MicroEmulator's headless host
 * and keeps its canvas in screen. Every read, write and call to a private member goes through
 * reflection on that object. between holds the canvas's monitor, so a group of changes lands
 * between two frames. waitFor polls a condition until a deadline, and the key helpers feed key
 * events straight into the canvas's handlers.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the phone would, and reaches into its
 * running canvas by reflection. One MIDlet per JVM.
 */
final class GameHost {

    /**
     * Negative key codes that are passed as they are to keyPressed and keyReleased. Digit keys are
     * passed as their char codes, such as '2'.
     */
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /**
     * The game canvas found by start; every helper below reads and writes this object, so start
     * must run first.
     */
    static Object screen;

    private GameHost() {
    }

    /** Starts the MIDlet and paints the loading frames, which the headless display does not. */
    static void start() throws Exception {
        // Keeps the record store in memory, so saved data lasts only for this JVM. The system
        // class loader lets the tests see Contra3's static fields.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Contra3"});
        waitFor("the canvas", () -> Contra3.screen != null && Contra3.gameThread.isAlive());
        screen = Contra3.screen;
        // The headless display paints nothing itself, so loading is driven by painting into an
        // offscreen image of the canvas's size.
        Graphics graphics = Image.createImage(((Canvas) screen).getWidth(), ((Canvas) screen).getHeight()).getGraphics();
        Method paint = method("paint", 1);
        long end = System.currentTimeMillis() + 20000;
        // Loading advances only when paint runs, so paint is called until the state leaves 0, for
        // up to 20 seconds.
        while (state() == 0 && System.currentTimeMillis() < end) {
            paint.invoke(screen, graphics);
        }
    }

    static int state() {
        return getInt("mainState");
    }

    static Field field(String name) throws NoSuchFieldException {
        // Only fields that the canvas class itself declares are found, not inherited ones.
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(screen);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String name) {
        // Goes through Number, so byte, short and int fields all read the same way.
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches on name and parameter count only. If two overloads take the same count, the first
     * one that getDeclaredMethods lists wins.
     */
    static Method method(String name, int arity) {
        for (Method m : screen.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object call(String name, Object... args) {
        try {
            // Boxed arguments are unboxed by invoke to the method's primitive parameter types.
            return method(name, args.length).invoke(screen, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs between two frames: paint holds the canvas's lock for a whole frame. */
    static <T> T between(Callable<T> work) {
        // While this monitor is held, the game thread cannot start a frame, so the work sees and
        // leaves consistent state.
        synchronized (screen) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void between(Runnable work) {
        synchronized (screen) {
            work.run();
        }
    }

    static void press(int key) {
        call("keyPressed", key);
    }

    static void release(int key) {
        call("keyReleased", key);
    }

    /**
     * Sends both events back to back, with no frame waited for between them.
     */
    static void tap(int key) {
        press(key);
        release(key);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        // Polls every 5 ms. On timeout it throws an AssertionError naming what was awaited, so
        // JUnit reports it as a failure.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets about n frames of 70 ms pass. */
    static void frames(int n) throws InterruptedException {
        // Only sleeps; it is not tied to real frame ends.
        Thread.sleep(70L * n);
    }

    /** From the title, starts a stage and waits until the player stands on its floor. */
    static void startStage() {
        waitFor("the title", () -> state() == 1 && !getBool("stateSetupPending"));
        set("titleSelectIndex", 0);
        // Title entry 0 starts the game.
        tap(SELECT);
        waitFor("the stage", () -> state() == 7 && !getBool("stateSetupPending"));
        waitFor("the landing", () -> getInt("playerState") == 0);
    }

    /** The slot of the first live entity of the type, or -1. */
    static int slotOf(int type) {
        // Scans all 60 eight-int records inside between. A slot is free when its seventh int is
        // -1, and its first int is the type.
        return between(() -> {
            int[] entities = (int[]) get("pEntities");
            for (int n = 0; n < 60; n++) {
                if (entities[n * 8 + 6] != -1 && entities[n * 8] == type) {
                    return n;
                }
            }
            return -1;
        });
    }

    /** Keeps lethal hits away for the rest of the test: the cover timer counts up to 30. */
    static void cover() {
        set("invincibleTimer", -1000000);
    }
}

package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet suite in MicroEmulator's headless context, as the README starts it in
 * the window (same device descriptor, records in files under user.home), and reaches the game's
 * classes through the MIDlet's class loader.
 */
final class Phone {
    /**
     * Raw codes handed to the display's keyPressed and keyReleased. They must match the codes the
     * game compares, not the standard game actions.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22, CLEAR = -8;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Forgets every record store, so the next start is a first start. */
    static void wipeRecords() {
        // This is where the records live, because start passes "--rms file".
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Children go first, since File.delete fails on a directory that is not empty. A failed delete
     * is ignored.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        f.delete();
    }

    /** Starts the MIDlet and waits until its boot has reached the title page. */
    static Phone start() throws Exception {
        // The wait below ends only once a different MIDlet is current, even when an earlier test
        // left one behind.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "file", System.getProperty("game.jar")});
        // After 10 s it goes on anyway, and the state wait below then fails with its own timeout.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // State 1 is the main menu state.
        phone.waitFor("boot reaches the main menu state", () -> phone.state() == 1);
        return phone;
    }

    /** Ends the MIDlet the way the platform does. */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** The platform pauses the MIDlet (a call comes in) and later starts it again. */
    void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void resumeApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // A name without a dot is taken as in package unnamed. Loading through the MIDlet's loader
        // gives the classes the running game uses.
        return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        // Static fields only: the receiver is null.
        return field(cls, name).get(null);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls the static method of that name and argument count. */
    Object call(String cls, String name, Object... args) throws Exception {
        // The first method with that name and argument count is taken. Overloads with equal counts
        // are not told apart.
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** An instance field of a game object, declared in its class or a superclass. */
    static Object fieldOf(Object target, String name) throws Exception {
        // The nearest declaration wins, so a field in a subclass hides one of the same name
        // further up.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    int state() {
        try {
            return (Integer) get("GameController", "currentState");
        } catch (Exception e) {
            // Any failure, such as a class not yet loadable, reads as -3, so waits keep polling
            // instead of throwing.
            return -3;
        }
    }

    /** Presses and releases a key as the phone's keypad does, and lets the game see it. */
    void press(int keyCode) throws Exception {
        send(keyCode);
        // Three frames give GameController.waitForFrame time to poll the press and release before
        // the next step.
        frames(3);
    }

    /** Presses and releases a key, without waiting for frames (a key that ends the game loop). */
    void send(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /** Lets n frames pass: each state's frame ends in GameController.waitForFrame, which polls the keys. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Object last = get("GameController", "lastFrameTime");
            // A frame counts once the boxed value is no longer equal to the one seen before.
            waitFor("a frame", () -> !last.equals(get("GameController", "lastFrameTime")));
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // Each wait gives up after 30 s, polling every 10 ms. An exception from the check ends it
        // at once.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(10);
        }
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

/**
 * One run of a MIDlet in MicroEmulator as the README starts it (headless, 240 x 320, the suite's
 * JAD, record stores in files). Each run loads the emulator and the suite in a class loader of its
 * own, so it starts with fresh static state as a new JVM would; runs with the same id share their
 * record stores. Tests reach the running MIDlet through MIDletBridge and reflection.
 */
final class Emulator implements AutoCloseable {

    /** Keeps the record stores of one test JVM apart from those of earlier builds. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    final ClassLoader loader;

    Emulator(String midlet, String id) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            if (!entry.endsWith("test-classes")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        String[] args = { "--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "file", "--id", id + "-" + RUN,
                "--propertiesjad", "target/midlet-suite.jad", midlet };
        Thread.currentThread().setContextClassLoader(loader);
        type("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) args);
        waitFor("the first screen", () -> current() != null);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    Object display() throws Exception {
        Object access = call(type("org.microemu.MIDletBridge"), "getMIDletAccess");
        return call(access, "getDisplayAccess");
    }

    Object current() throws Exception {
        return call(display(), "getCurrent");
    }

    /** Presses and releases a key, then lets the MIDlet run a few frames. */
    void key(int code) throws Exception {
        press(code);
        release(code);
    }

    void press(int code) throws Exception {
        call(display(), "keyPressed", code);
        Thread.sleep(250);
    }

    void release(int code) throws Exception {
        call(display(), "keyReleased", code);
        Thread.sleep(250);
    }

    /** Sends the command of the current screen that has this label. */
    void command(String label) throws Exception {
        Object screen = current();
        for (Object command : (Vector<?>) call(screen, "getCommands")) {
            if (label.equals(call(command, "getLabel"))) {
                call(display(), "commandAction", command, screen);
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Selects row index of the current List as a user does. */
    void select(int index) throws Exception {
        Object list = current();
        call(list, "setSelectedIndex", index, true);
        call(display(), "commandAction", type("javax.microedition.lcdui.List").getField("SELECT_COMMAND").get(null), list);
        Thread.sleep(300);
    }

    /** The rows of the current List. */
    List<String> rows() throws Exception {
        Object list = current();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < (Integer) call(list, "size"); i++) {
            rows.add((String) call(list, "getString", i));
        }
        return rows;
    }

    /** A static field of one of the suite's classes. */
    Object get(String className, String field) throws Exception {
        return get(type(className), field);
    }

    /** A field of an object; an instance of Class gives its static field. */
    static Object get(Object target, String field) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    static void set(Object target, String field, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls a method by name and argument count; an instance of Class gives its static method. */
    static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    static void waitFor(String what, Check condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Ends the MIDlet as the emulator does before another is started. */
    public void close() throws Exception {
        call(call(type("org.microemu.MIDletBridge"), "getMIDletAccess"), "destroyApp", true);
    }
}

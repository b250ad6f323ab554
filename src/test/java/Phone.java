import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game, once per test JVM, inside MicroEmulator's Headless phone (resources only load
 * through the emulator's MIDlet class loader), presses its keys and reaches its classes.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static ClassLoader loader;

    static synchronized void start() throws Exception
    {
        if(loader != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclasspath", "target/classes", "GloftOPSS", "--propertiesjad", "target/opss.jad"});
        long end = System.currentTimeMillis() + 20000;
        while(MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null)
        {
            if(System.currentTimeMillis() > end)
                throw new IllegalStateException("the MIDlet did not start");
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class<?> type(String name) throws Exception
    {
        return Class.forName(name, true, loader);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of GameCanvas, or "Actor.name" for Actor's. */
    private static Field member(String name) throws Exception
    {
        int dot = name.indexOf('.');
        return field(type(dot < 0 ? "GameCanvas" : name.substring(0, dot)), name.substring(dot + 1));
    }

    static Object get(String name) throws Exception
    {
        return member(name).get(null);
    }

    static int getInt(String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception
    {
        member(name).set(null, value);
    }

    /** A field of an object, such as an Actor. */
    static Object of(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    static void put(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    /** Calls a static method of GameCanvas (or "Actor.name") by name and argument count. */
    static Object call(String name, Object... args) throws Exception
    {
        int dot = name.indexOf('.');
        return invoke(type(dot < 0 ? "GameCanvas" : name.substring(0, dot)), name.substring(dot + 1), args);
    }

    /** Calls a method of the target object by name and argument count; a Class means static. */
    static Object invoke(Object target, String name, Object... args) throws Exception
    {
        boolean isStatic = target instanceof Class;
        for(Method m : (isStatic ? (Class<?>)target : target.getClass()).getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                // A method handle, since reflection's generated accessors do not load in the
                // emulator's class loader.
                m.setAccessible(true);
                try
                {
                    MethodHandle handle = MethodHandles.lookup().unreflect(m);
                    return (isStatic ? handle : handle.bindTo(target)).invokeWithArguments(args);
                }
                catch(Throwable t)
                {
                    if(t instanceof Exception)
                        throw (Exception)t;
                    throw (Error)t;
                }
            }
        throw new NoSuchMethodException(name);
    }

    /** Runs the work on the display's event thread, between two frames of the game. */
    static <T> T onGameThread(Callable<T> work) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(work);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
        try
        {
            return task.get(10, TimeUnit.SECONDS);
        }
        catch(ExecutionException e)
        {
            // An assertion failing on the game thread fails the test.
            if(e.getCause() instanceof Error)
                throw (Error)e.getCause();
            throw (Exception)e.getCause();
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key; the game sees it on its next frame. */
    static void press(int key) throws Exception
    {
        display().keyPressed(key);
        display().keyReleased(key);
        frames(2);
    }

    /** Waits for about n frames of the game (80 ms each). */
    static void frames(int n) throws Exception
    {
        Thread.sleep(n * 90L);
    }

    /** Waits out the splash pages, answers the sound question with select, and waits for the menu. */
    static void passSplash() throws Exception
    {
        waitScreen(0, 10);
        while(getInt("screenTicks") < 21)
            frames(1);
        press(SELECT);
        waitScreen(4, 5);
    }

    /** Waits until GameCanvas.screen is the given one. */
    static void waitScreen(int screen, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while(getInt("screen") != screen)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("screen " + getInt("screen") + " instead of " + screen);
            Thread.sleep(20);
        }
    }
}

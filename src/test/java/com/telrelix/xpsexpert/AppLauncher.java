/*
 * A single JUnit test runs the app from the command line. run() applies qualifiers, routes the
 * billing bind, copies the given files, starts MainActivity, then splits the commands property on
 * ";" and hands each command to a helper; settle() runs after the launch and after every command.
 * _stack holds one controller per live activity with the top one last, and _requestCodes has one
 * entry for each activity above the first. _outside keeps the last request aimed at another app
 * until pick answers it. Views are found through the window manager's list of root views, so
 * dialogs and popups can be reached as well as the activity window.
 */
package com.telrelix.xpsexpert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, the way the README says:
 *   mvn test -Dtest=AppLauncher [-Dfiles=a.xps,b.xps] [-Dstorage=DIR] [-Dxps=file.xps] [-Dqualifiers=w800dp-h1280dp] -Dcommands="dump;menu;click:New;shot:/tmp/a.png"
 * It does the host's part only: it binds the store's billing stand-in, puts the given files into the
 * app's documents folder and DIR's folders into the public storage, hands MainActivity a VIEW
 * intent for -Dxps, starts and finishes the activities the app asks for (results included), and
 * runs the commands against the top window.
 * Commands: dump | click:TEXT | menu | type:TEXT | clear (empties the focused text field) | back |
 * pick:PATH (answers the last outside request, a picker or a save dialog, with that file) | wait:MS |
 * shot:FILE.png | drag:X1,Y1,X2,Y2 | tap:X,Y[,2] | longpress:X,Y
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    /**
     * settle pushes an entry when the app starts one of its own activities and pops one when the
     * top activity finishes.
     */
    private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
    /**
     * A later outside request replaces an earlier one that was never answered; pick clears it.
     */
    private ShadowActivity.IntentForResult _outside;
    /**
     * Kept in step with _stack: entry i belongs to activity i + 1. A negative code means no result
     * is delivered.
     */
    private final List<Integer> _requestCodes = new ArrayList<>();
    /**
     * Compared by reference, so a toast is printed only when a different text object turns up.
     */
    private CharSequence _lastToast;
    /**
     * Remembered so the same sender request is not matched to a second activity.
     */
    private ShadowActivity.IntentSenderRequest _lastSender;

    @Test
    public void run() throws Exception
    {
        // Set before the application and activity are built, so resources resolve with these
        // qualifiers.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        Application app = RuntimeEnvironment.getApplication();
        // A bind with this action and package reaches the StoreBillingStandIn instance registered
        // under that component name.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", StoreBillingStandIn.class.getName()), new StoreBillingStandIn());

        String files = System.getProperty("files", "");
        // The list is comma-separated and blank entries are skipped. Each file is copied under its
        // own name into the app's files folder, replacing any file already there.
        for (String f : files.split(","))
        {
            if (f.trim().length() > 0)
            {
                File src = new File(f.trim());
                Files.copy(src.toPath(), new File(app.getFilesDir(), src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        String storage = System.getProperty("storage", "");
        if (storage.length() > 0)
        {
            Path from = new File(storage).toPath();
            // The public folders' parent: under Robolectric it is not getExternalStorageDirectory().
            Path root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath();
            // Files.walk yields the root folder first, and its empty relative path resolves to
            // root itself. Each folder comes before its contents, so folders exist before files
            // are copied in: DIR/Documents/a.xps goes to root/Documents/a.xps.
            for (Path p : Files.walk(from).collect(Collectors.toList()))
            {
                if (Files.isDirectory(p))
                    Files.createDirectories(root.resolve(from.relativize(p)));
                else
                    Files.copy(p, root.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            System.out.println("public storage: " + root);
        }
        Intent start = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN);
        String xps = System.getProperty("xps", "");
        // With -Dxps the launch becomes a VIEW of that file's Uri in place of MAIN.
        if (xps.length() > 0)
            start = new Intent(app, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(xps)));
        // setup() runs create, start and resume; the settle() that follows pushes any activity
        // asked for during launch.
        _stack.add(Robolectric.buildActivity(MainActivity.class, start).setup());
        settle();

        for (String command : System.getProperty("commands", "dump").split(";"))
        {
            command = command.trim();
            if (command.length() == 0)
                continue;
            System.out.println("> " + command);
            // The argument is everything after the first colon, so "click:a:b" gives "a:b". A
            // command with no colon, or one starting with a colon, gets an empty string.
            String arg = command.indexOf(':') > 0 ? command.substring(command.indexOf(':') + 1) : "";
            if (command.equals("dump"))
            {
                System.out.println(top().getClass().getSimpleName() + ", locale " + top().getResources().getConfiguration().getLocales().get(0));
                dump(topRoot(), "");
            }
            else if (command.startsWith("click:"))
                click(arg);
            else if (command.equals("menu"))
                toolbar().showOverflowMenu();
            else if (command.startsWith("type:"))
                type(arg);
            else if (command.equals("clear"))
                type(null);
            else if (command.equals("back"))
                back();
            else if (command.startsWith("pick:"))
                pick(arg);
            else if (command.startsWith("wait:"))
                for (long ms = 0; ms < Long.parseLong(arg); ms += 100)
                {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                }
            else if (command.startsWith("shot:"))
                shot(arg);
            else if (command.startsWith("drag:") || command.startsWith("tap:") || command.startsWith("longpress:"))
                touch(command.substring(0, command.indexOf(':')), arg.split(","));
            else
                System.out.println("unknown command");
            // This runs after every command, including unknown ones.
            settle();
        }
    }

    /**
     * Once settle has cleared _stack, this throws, and so does every later command that needs the
     * top activity.
     */
    private Activity top()
    {
        return _stack.get(_stack.size() - 1).get();
    }

    /** Runs what is due, then starts the activities the app asked for and returns finished ones' results. */
    private void settle() throws InterruptedException
    {
        // Each round handles at most one started or one finished activity and then loops. It
        // returns when a round finds neither, or after 20 rounds. Every round sleeps 50 ms and
        // moves the looper clock by 300 ms.
        for (int round = 0; round < 20 && !_stack.isEmpty(); round++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != _lastToast)
                System.out.println("toast: " + toast);
            _lastToast = toast;
            Activity activity = top();
            // Takes the next request for a start recorded by the top activity.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null)
            {
                ComponentName c = next.intent.getComponent();
                // A component in the app's own package is built here; anything else is left for
                // pick.
                if (c != null && c.getPackageName().equals(activity.getPackageName()))
                {
                    System.out.println("start: " + c.getShortClassName());
                    // The requester is paused and stopped before the new activity is set up, in
                    // the system's order.
                    _stack.get(_stack.size() - 1).pause().stop();
                    try
                    {
                        _stack.add(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), next.intent).setup());
                    }
                    catch (ClassNotFoundException e)
                    {
                        throw new RuntimeException(e);
                    }
                    ShadowActivity.IntentSenderRequest sender = shadowOf(activity).getLastIntentSenderRequest();
                    // A negative request code together with a new sender request means the start
                    // came through an intent sender, so the sender's code is recorded.
                    boolean fromSender = next.requestCode < 0 && sender != null && sender != _lastSender;
                    _lastSender = sender;
                    _requestCodes.add(fromSender ? sender.requestCode : next.requestCode);
                }
                else
                {
                    System.out.println("outside request: " + next.intent);
                    _outside = next;
                }
                continue;
            }
            // The root activity is never popped here. A finished child is popped along with its
            // request code and destroyed; its result goes to the parent when the code is 0 or
            // more, and then the parent is restarted and resumed.
            if (activity.isFinishing() && _stack.size() > 1)
            {
                ActivityController<? extends Activity> done = _stack.remove(_stack.size() - 1);
                ShadowActivity shadow = shadowOf(done.get());
                System.out.println("finished: " + done.get().getClass().getSimpleName() + " result " + shadow.getResultCode());
                int requestCode = _requestCodes.remove(_requestCodes.size() - 1);
                done.pause().stop().destroy();
                ActivityController<? extends Activity> parent = _stack.get(_stack.size() - 1);
                if (requestCode >= 0)
                    deliver(parent.get(), requestCode, shadow.getResultCode(), shadow.getResultIntent());
                parent.restart().resume();
                continue;
            }
            // When the root activity finishes, the stack is emptied, which also ends the loop.
            if (activity.isFinishing())
            {
                System.out.println("finished: " + activity.getClass().getSimpleName());
                _stack.clear();
            }
            return;
        }
    }

    /**
     * Reads the private root list of WindowManagerGlobal by reflection and keeps only the roots
     * that are shown. The list is in the order the windows were added, so the last entry is the
     * newest dialog or popup.
     */
    @SuppressWarnings("unchecked")
    private static List<View> roots() throws Exception
    {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> list = new ArrayList<>();
        for (View v : (List<View>) views.get(instance))
            if (v.isShown())
                list.add(v);
        return list;
    }

    private View topRoot() throws Exception
    {
        List<View> roots = roots();
        // Falls back to the activity's decor view when no root is shown.
        return roots.isEmpty() ? top().getWindow().getDecorView() : roots.get(roots.size() - 1);
    }

    private Toolbar toolbar()
    {
        return find(top().getWindow().getDecorView(), Toolbar.class);
    }

    /**
     * Depth-first search with the parent before its children; returns the first match, or null
     * when there is none.
     */
    private static <T> T find(View v, Class<T> type)
    {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /**
     * Hidden subtrees are skipped, and children are searched from last to first, so a later
     * sibling drawn on top wins and an inner match beats its parent. Text is compared trimmed and
     * ignoring case; the content description must match exactly.
     */
    private static View findText(View v, String text)
    {
        if (!v.isShown())
            return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
            {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if ((t != null && text.equalsIgnoreCase(t.toString().trim())) || text.equals(v.getContentDescription() + ""))
            return v;
        return null;
    }

    private void click(String text) throws Exception
    {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--)
        {
            View v = findText(roots.get(i), text);
            // Climbs to the nearest clickable ancestor, but stops at a direct child of an
            // AdapterView, whose row is then clicked through the list.
            while (v != null && !v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView) && v.getParent() instanceof View)
                v = (View) v.getParent();
            if (v != null)
            {
                if (v.getParent() instanceof android.widget.Spinner)
                    ((View) v.getParent()).performClick();
                else if (v.getParent() instanceof android.widget.AdapterView)
                {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                else
                    v.performClick();
                return;
            }
        }
        // A list row scrolled out of sight, as a user would scroll to it and tap it
        for (int i = roots.size() - 1; i >= 0; i--)
        {
            android.widget.AbsListView list = find(roots.get(i), android.widget.AbsListView.class);
            for (int position = 0; list != null && position < list.getCount(); position++)
                if (text.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(position))))
                {
                    list.performItemClick(null, position, list.getItemIdAtPosition(position));
                    return;
                }
        }
        // The last resort is the toolbar menu, including its overflow items.
        Toolbar bar = toolbar();
        if (bar != null && clickMenu(bar.getMenu(), text))
            return;
        System.out.println("no view or menu item with text \"" + text + "\"");
    }

    /**
     * Depth-first over visible items, submenus included. A title matches ignoring case, and the
     * first match is run by its id.
     */
    private boolean clickMenu(Menu menu, String text)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && text.equalsIgnoreCase(item.getTitle().toString()))
            {
                menu.performIdentifierAction(item.getItemId(), 0);
                return true;
            }
            if (item.isVisible() && item.hasSubMenu() && clickMenu(item.getSubMenu(), text))
                return true;
        }
        return false;
    }

    private void type(String text) throws Exception
    {
        View root = topRoot();
        View focus = root.findFocus();
        // Uses the focused EditText, or failing that the first one in the top root.
        EditText edit = focus instanceof EditText ? (EditText) focus : find(root, EditText.class);
        if (edit == null)
        {
            System.out.println("no text field");
            return;
        }
        if (text == null)
            edit.getText().clear();
        else
            edit.getText().replace(Math.max(edit.getSelectionStart(), 0), Math.max(edit.getSelectionEnd(), 0), text);
    }

    private void back() throws Exception
    {
        View root = topRoot();
        long now = SystemClock.uptimeMillis();
        // Sends the down and up of the back key to the top window, both with the same time.
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    private void pick(String path)
    {
        if (_outside == null)
        {
            System.out.println("no outside request to answer");
            return;
        }
        // Answers with RESULT_OK and the file's Uri to whatever activity is on top now, then
        // clears the request so it cannot be answered twice.
        Intent data = new Intent().setData(Uri.fromFile(new File(path)));
        deliver(top(), _outside.requestCode, Activity.RESULT_OK, data);
        _outside = null;
    }

    /** What the system does when a started activity returns: the requester's onActivityResult. */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data)
    {
        try
        {
            // onActivityResult is protected, so it is reached by reflection. invoke still runs the
            // activity's own override, and reflection errors are rethrown unchecked.
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** drag:X1,Y1,X2,Y2 | tap:X,Y[,2] (2: a double tap) | longpress:X,Y; points of the top dialog, else of the activity's window. */
    private void touch(String kind, String[] xy) throws Exception
    {
        View root = topRoot();
        // A floating menu's popup window does not take these touches, so they go to the activity
        // window under it.
        if (root.getClass().getSimpleName().equals("PopupDecorView"))   // an object's floating menu
            root = top().getWindow().getDecorView();
        float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
        // Only tap reads a third value, so tap:100,200,2 taps twice; every other case taps once.
        int taps = kind.equals("tap") && xy.length > 2 ? Integer.parseInt(xy[2]) : 1;
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++)
        {
            long down = start + i * 100;    // the taps of a double tap 100 ms apart, whatever the idling in between did to the clock
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            if (kind.equals("drag"))
                for (int step = 1; step <= 10; step++)
                {
                    // Moves in 10 equal steps, 20 ms apart: from (0,0) to (100,50), step 3 is at
                    // (30,15). The last step leaves x and y at the end point, so the up lands
                    // there.
                    x = Float.parseFloat(xy[0]) + (Float.parseFloat(xy[2]) - Float.parseFloat(xy[0])) * step / 10;
                    y = Float.parseFloat(xy[1]) + (Float.parseFloat(xy[3]) - Float.parseFloat(xy[1])) * step / 10;
                    root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
                }
            if (kind.equals("longpress"))
                for (int step = 1; step <= 10; step++)      // a held finger still reports moves
                {
                    // Ten steps of 100 ms move the clock by 1000 ms before the up, with every move
                    // at the same point.
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
                }
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            // Lets the looper handle each tap before the next one begins.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private void shot(String file) throws Exception
    {
        View decor = top().getWindow().getDecorView();
        // Sized to the activity's window, and at least 1×1 so createBitmap gets a valid size
        // before layout. Other roots are centered on it: a 600×400 dialog over 800×1280 is drawn
        // at (100,440).
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        // Roots are drawn in the order they were added, so newer windows end up on top.
        for (View root : roots())
        {
            canvas.save();
            canvas.translate(root == decor ? 0 : (bmp.getWidth() - root.getWidth()) / 2f, root == decor ? 0 : (bmp.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * Prints one line per shown view, with its class, id name (or the number when the id has no
     * entry name), its text for a TextView, its position within its parent and its size. Hidden
     * views are skipped with their subtrees, and each level is indented two more spaces.
     */
    private static void dump(View v, String indent)
    {
        if (!v.isShown())
            return;
        String id = "";
        if (v.getId() > 0)
        {
            try
            {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            }
            catch (Exception e)
            {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}

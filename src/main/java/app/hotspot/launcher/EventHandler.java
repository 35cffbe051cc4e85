/*
 * Keeps one root shell process open, writes input keyevent commands to it, and reads back one
 * status line per command.
 */
package app.hotspot.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Injects key events through a root shell ("su"), kept open for the life of this object.
 */
public class EventHandler {
    public static final String TAG = EventHandler.class.getSimpleName();

    public Process shell;
    public OutputStream input;
    public BufferedReader output;

    public EventHandler(Context context) {
        try {
            // If su cannot be started, the fields stay null, and sendKeyCode then returns false
            // without writing anything.
            shell = Runtime.getRuntime().exec("su");
            input = shell.getOutputStream();
            output = new BufferedReader(new InputStreamReader(shell.getInputStream()));
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs "input keyevent keyCode" in the shell. True when it exited with 0.
     */
    public boolean sendKeyCode(int keyCode) {
        if (shell == null) {
            return false;
        }
        try {
            // echo $? prints the exit status of the input command on its own line, which readLine
            // below waits for. One command and one read per call keeps each reply paired with its
            // request.
            input.write(("input keyevent " + keyCode + "; echo $?\n").getBytes());
            input.flush();
            return "0".equals(output.readLine());
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * After this, sendKeyCode returns false.
     */
    public void stopShell() {
        if (shell != null) {
            shell.destroy();
            shell = null;
        }
    }
}

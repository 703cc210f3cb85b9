/*
 * Runs the plug-in's service in-process under Robolectric and talks to it the way a print
 * framework would. send wraps an action and its extras in an Intent carried by a Message, and the
 * service answers through the reply Messenger, whose handler runs on the main looper. Replies are
 * delivered only when that looper is idled. await therefore polls: it idles the looper, scans the
 * replies list from mNext, and sleeps briefly until a wanted action appears or thirty seconds
 * pass. printers rewrites the file PrinterNetwork reads, which lets tests change printer state
 * between calls.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Plays the print system: binds EpsonPrintService, sends it requests over its Messenger and
 * collects the replies on the main looper.
 */
public class PrintSystem {
    /**
     * Prefix of every request and reply action; await compares the full action, so callers pass
     * only the suffix.
     */
    public static final String INTENT = "org.androidprinting.intent.";
    private static final long TIMEOUT_MS = 30000;

    /**
     * Every reply in arrival order, kept even after await takes it. mNext is the index of the
     * first reply await has not yet passed.
     */
    public final List<Intent> replies = new ArrayList<Intent>();
    private int mNext = 0;
    private final ServiceController<EpsonPrintService> mController;
    private final Messenger mService;
    private final Messenger mReplyTo;

    public PrintSystem() {
        mController = Robolectric.buildService(EpsonPrintService.class).create();
        // Calls onBind directly instead of going through bindService; the binder it returns backs
        // the Messenger that send uses.
        mService = new Messenger(mController.get().onBind(new Intent()));
        // Messages to this handler run only when the main looper is idled, which await does before
        // each scan.
        mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add((Intent) msg.obj);
                onReply((Intent) msg.obj);
            }
        });
    }

    /** Called for each reply as it arrives. */
    protected void onReply(Intent reply) {
    }

    public void send(String action, Bundle extras) throws RemoteException {
        send(action, extras, mReplyTo);
    }

    public void send(String action, Bundle extras, Messenger replyTo) throws RemoteException {
        Intent intent = new Intent(INTENT + action);
        intent.putExtras(extras);
        // what is 0 and the Intent travels as obj; replyTo tells the service where to answer.
        Message msg = Message.obtain(null, 0, intent);
        msg.replyTo = replyTo;
        mService.send(msg);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the next reply, after those already taken, that has one of the actions; returns
     * it.
     */
    public Intent await(String... actions) {
        // Replies that match none of the actions are passed over for good, because mNext moves
        // past them. Example: with replies [capabilities, status] and mNext 0, await of the status
        // action skips index 0, returns index 1 and leaves mNext at 2. On timeout, fail throws, so
        // the final return is never reached.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            for (; mNext < replies.size(); mNext++) {
                for (String action : actions) {
                    if (replies.get(mNext).getAction().equals(INTENT + action)) {
                        return replies.get(mNext++);
                    }
                }
            }
            sleep(20);
        }
        fail("no " + Arrays.toString(actions) + " in " + replies);
        return null;
    }

    /** Waits for the job's end: the next job status with a done result. */
    public Intent awaitJobDone() {
        Intent reply;
        // Status replies without print-job-done-result, such as page progress, are taken and
        // dropped.
        do {
            reply = await("ACTION_RETURN_PRINT_JOB_STATUS");
        } while (!reply.hasExtra("print-job-done-result"));
        return reply;
    }

    public void unbind() {
        // Idling after onUnbind handles any replies the service posted.
        mController.get().onUnbind(new Intent());
        idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Points the printer stand-in at a copy of stubs/printers.properties with the given keys
     * changed (key, value, key, value ...), and returns the copy.
     */
    public static File printers(File folder, String... changes) throws IOException {
        Properties printers = new Properties();
        FileInputStream in = new FileInputStream("stubs/printers.properties");
        printers.load(in);
        in.close();
        // Changes come in key, value pairs; with an odd count, changes[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            printers.setProperty(changes[i], changes[i + 1]);
        }
        File file = new File(folder, "printers.properties");
        FileOutputStream out = new FileOutputStream(file);
        printers.store(out, null);
        out.close();
        // PrinterNetwork reads this property and the file again at every call, so the new state
        // applies from its next question on, even while a job runs.
        System.setProperty("printer.stub.file", file.getPath());
        return file;
    }
}

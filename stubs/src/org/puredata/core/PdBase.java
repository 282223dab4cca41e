package org.puredata.core;

import org.puredata.android.utils.PdUiDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for libpd's PdBase (org.puredata.core): libpd is not served and Pd is a whole engine.
 * openPatch reads the receive names ([r name] or [receive name]) of a patch file. A message sent
 * to one of them is printed through the receiver as "name: args", as a [print name] would, and
 * the send returns 0; a send to any other name returns -1.
 */
public final class PdBase {
    private static final Set<String> receiveNames = new HashSet<>();
    private static PdUiDispatcher receiver;
    private static int lastHandle;

    private PdBase() {
    }

    public static synchronized void setReceiver(PdUiDispatcher dispatcher) {
        receiver = dispatcher;
    }

    public static synchronized void release() {
        receiver = null;
    }

    public static synchronized int openPatch(String path) throws IOException {
        File patch = new File(path);
        if (!patch.isFile()) throw new IOException("can't open patch " + path);
        for (String statement : new String(Files.readAllBytes(patch.toPath())).split(";")) {
            String[] atoms = statement.trim().split("\\s+");
            if (atoms.length > 5 && atoms[0].equals("#X") && atoms[1].equals("obj")
                    && (atoms[4].equals("r") || atoms[4].equals("receive"))) {
                receiveNames.add(atoms[5]);
            }
        }
        return ++lastHandle;
    }

    public static int sendFloat(String recv, float x) {
        return send(recv, format(x));
    }

    public static int sendList(String recv, Object... args) {
        StringBuilder atoms = new StringBuilder();
        for (Object arg : args) {
            if (atoms.length() > 0) atoms.append(' ');
            atoms.append(arg instanceof Number ? format(((Number) arg).floatValue()) : String.valueOf(arg));
        }
        return send(recv, atoms.toString());
    }

    private static synchronized int send(String recv, String atoms) {
        if (!receiveNames.contains(recv)) return -1;
        if (receiver != null) receiver.print(recv + ": " + atoms);
        return 0;
    }

    private static String format(float x) {
        // Whole values print without a decimal point, as Pd does, but others use Float.toString,
        // giving 0.33333334 where Pd's print shows 0.333333.
        return x == (int) x ? Integer.toString((int) x) : Float.toString(x);
    }
}

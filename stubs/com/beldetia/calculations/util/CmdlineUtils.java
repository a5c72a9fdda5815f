/*
 * Stand-in for the maker's com.beldetia.calculations.util.CmdlineUtils (not available):
 * console streams, exit, and locations ("-", files, URLs) on plain Java I/O.
 */
package com.beldetia.calculations.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

public class CmdlineUtils {

    public static PrintStream getOut() {
        return System.out;
    }

    public static PrintStream getErr() {
        return System.err;
    }

    public static void exit(int code) {
        System.exit(code);
    }

    public static boolean isFileExists(String location) {
        return new File(location).isFile();
    }

    /** "-" is the standard input, anything else a file. */
    public static InputStream inputStreamFromLocation(String location) throws IOException {
        if (location.equals("-")) {
            return System.in;
        }
        return new FileInputStream(location);
    }

    public static InputStream openUrlStream(String url) throws IOException {
        return new URL(url).openStream();
    }

    /** "-" is the standard output, anything else a file (created or overwritten). */
    public static PrintStream printStreamFromLocation(String location) throws IOException {
        if (location.equals("-")) {
            return getOut();
        }
        return new PrintStream(new BufferedOutputStream(new FileOutputStream(location)), false, "UTF-8");
    }
}

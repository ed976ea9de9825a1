/*
 * Replacement for the app's wrapper of a native video encoder library, which can't be had here.
 * It hands the same ffmpeg arguments to Debian's ffmpeg program and waits for it.
 */
package com.veltefen.maker;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BirthVideoMaker {

    /** args[0] is the program name, the rest are ffmpeg arguments. Returns ffmpeg's exit code. */
    public int makeBirthVid(String[] args) {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args).subList(1, args.length));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                Log.d("BirthVideoMaker", line);
            }
            return process.waitFor();
        } catch (Exception e) {
            Log.e("BirthVideoMaker", "ffmpeg failed", e);
            return -1;
        }
    }
}

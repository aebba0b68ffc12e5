// Part of a stand-in for the Minecraft server and its API: the console start.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Run in a folder holding plugins/*.jar: loads and enables the plug-ins, runs each line of
 * standard input as a console line until "stop" or the end of input, then disables them.
 */
public class Main {
    public static void main(String[] args) throws IOException {
        Console console = Console.start(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) console.run(line);
        console.stop();
        System.out.flush();
        System.exit(0);
    }
}

/*
 * Hands out local port numbers so that each proxy server gets its own port. The shared stack holds
 * ports ready for reuse and is seeded with BASE_PORT. When the stack is empty, nextPort supplies
 * fresh ports counting upward. Every access locks on the stack.
 */
package co.brivalix.sdk.streaming;

import java.util.Stack;

public class ProxyStreamPortSource
{
    private ProxyStreamPortSource()
    {

    }

    private static final int BASE_PORT = 12808;

    private static Stack<Integer> availablePorts = new Stack<Integer>();

    static
    {
        availablePorts.push(BASE_PORT);
    }

    // BASE_PORT itself is handed out from the stack first.
    private static int nextPort = BASE_PORT + 1;

    public static int GetPort()
    {
        synchronized (availablePorts)
        {
            if (availablePorts.size() == 0)
            {
                // Example: the first call pops the base port, and a second call with nothing
                // returned gets BASE_PORT + 1.
                return nextPort++;
            }
            else
            {
                return availablePorts.pop();
            }
        }
    }

    public static void ReturnPort(int port)
    {
        synchronized (availablePorts)
        {
            // A returned port goes on top of the stack, so it is the next one handed out.
            availablePorts.push(port);
        }
    }
}

// Stand-in for Unity's player: UnitySendMessage prints and records each message that would reach
// a GameObject's C# method.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(\"" + message + "\")";
        messages.add(line);
        System.out.println("Unity: " + line);
    }

    public static List<String> getMessages() {
        return messages;
    }
}

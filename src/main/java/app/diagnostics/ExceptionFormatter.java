/*
 * Turns a throwable and its cause chain into lines laid out like a printed Java stack trace: a
 * header line per throwable, one "\tat" line per frame, and a "... N common frames omitted" line
 * where a cause's trailing frames match those of the throwable that wrapped it. formatThrowable
 * starts the recursion with no previous stack, and appendCauses adds one level and then recurses
 * into the cause, passing its own stack on.
 */
package app.diagnostics;

import java.util.LinkedList;
import java.util.List;

public class ExceptionFormatter {

    public static String[] formatThrowable(Throwable throwable) {
        List<String> list = new LinkedList<>();
        appendCauses(list, throwable, null);
        String[] stacks = new String[list.size()];
        return list.toArray(stacks);
    }

    private static void appendCauses(List<String> list, Throwable throwable, StackTraceElement[] prevStack) {
        StackTraceElement[] curStack = throwable.getStackTrace();
        int commonFrames = countCommonFrames(curStack, prevStack);

        list.add(describeThrowable(throwable, prevStack));

        // Lists only the frames above the shared tail, from the top of the stack down.
        for (int i = 0; i < curStack.length - commonFrames; i++) {
            list.add("\tat " + curStack[i].toString());
        }

        if (commonFrames != 0) {
            list.add("\t... " + commonFrames + " common frames omitted");
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            appendCauses(list, cause, curStack);
        }
    }

    /**
     * Walks both stacks from the bottom while the frames are equal. For example, a 5-frame cause
     * under a 7-frame wrapper whose last 3 frames match gives 3, so only the cause's top 2 frames
     * are listed.
     */
    private static int countCommonFrames(StackTraceElement[] curStack, StackTraceElement[] prevStack) {
        if (prevStack == null) {
            return 0;
        }
        int curIndex = curStack.length - 1;
        int prevIndex = prevStack.length - 1;
        int count = 0;
        while (curIndex >= 0 && prevIndex >= 0 && curStack[curIndex].equals(prevStack[prevIndex])) {
            count++;
            curIndex--;
            prevIndex--;
        }
        return count;
    }

    private static String describeThrowable(Throwable throwable, StackTraceElement[] prevStack) {
        // Only the top-level throwable has a null previous stack, so it alone lacks the "Caused
        // by: " prefix.
        String description = prevStack != null ? "Caused by: " : "";

        description += throwable.getClass().getName();

        String message = throwable.getMessage();
        if (message != null) {
            description += ": " + message;
        }

        return description;
    }

}

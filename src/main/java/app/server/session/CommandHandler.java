/*
 * Base for a server command: subclasses split a line into arguments with splitArgs and act on them
 * in execute. parseCommandParameters is a shared helper for splitting the text after the command
 * word.
 */
package app.server.session;

import com.dalrovia.util.TextUtil;
import com.dalrovia.util.UtilityException;

import java.io.IOException;
import java.util.List;

public abstract class CommandHandler
{
    //--- Fields

    private final static String [] NO_ARGS = new String [0];

    //--- Protected methods

    protected String [] parseCommandParameters(final String command, final String beginArgs) throws UtilityException
    {
        // Only the length of beginArgs is used, so command must already start with it. For
        // example, "push a b" with "push" leaves " a b", which must begin with a space.
        final String remaining = command.substring(beginArgs.length());
        if (remaining.isEmpty())
            return NO_ARGS;

        if (remaining.charAt(0) != ' ')
            throw new UtilityException("Missing space separating command and args");

        final List<String> args = TextUtil.tokenize(remaining);
        return args.toArray(new String [0]);
    }

    //--- Public methods

    public abstract void execute(final CommandSession session, final String [] args) throws IOException;
    public abstract String [] splitArgs(final String command) throws UtilityException;
}

/*
 * Holds a list of argument tokens that the fetch methods consume, so whatever is left counts as
 * unprocessed. The tokens come either from an array or from one string split on a delimiter after
 * an optional prefix is stripped.
 */
package beldetia.clustering.util;

import beldetia.marvin.modelling.util.U;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextUtil {

  public static class ProcessArguments {

    Log log = LogFactory.getLog(ProcessArguments.class);

    Vector<String> args;

    public ProcessArguments(String[] args) {
      if(log.isDebugEnabled()) {
        log.debug("Construct, args: " + U.sel(args));
      }
      // A null array is treated as no arguments.
      if (args == null) {
        args = new String[0];
      }
      this.args = new Vector<String>(args.length);
      for (int i = 0; i < args.length; ++i) {
        this.args.add(args[i]);
      }
    }

    /**
     * Construct from an arg with the prefix removed
     */
    public ProcessArguments(String arg, String prefix, char delimiter) {
      if(log.isDebugEnabled()) {
        log.debug("Construct, arg: " + arg + " delimiter: " + delimiter);
      }
      // The prefix is checked and removed only when both arg and a non-empty prefix are given; for
      // example arg "-Xa,b", prefix "-X" and delimiter ',' yield the tokens "a" and "b".
      if(!(arg == null || prefix == null || prefix.length() == 0)) {
        if(!arg.startsWith(prefix)) {
          throw new IndexOutOfBoundsException("Prefix mismatch");
        }
        arg = arg.substring(prefix.length());
      }
      if (arg == null) {
        args = new Vector<String>();
        return;
      }
      // StringTokenizer skips empty tokens, so "a,,b" gives two tokens, not three.
      StringTokenizer t = new StringTokenizer(arg, Character.toString(delimiter));
      int tc = t.countTokens();
      args = new Vector<String>(tc);
      while (t.hasMoreTokens()) {
        args.add(t.nextToken());
      }
    }

    public ProcessArguments(String arg, char delimiter) {
      this(arg, null, delimiter);
    }

    public int getUnprocessedArgumentCount() {
      return args.size();
    }

    public boolean isEmpty() {
      return args.isEmpty();
    }

    public String fetchFirst() {
      if (isEmpty()) {
        return null;
      }
      return args.remove(0);
    }

    /**
     * Removes tokens equal to name; with removeAll it counts every match and steps i back so the
     * token shifted into the removed slot is checked, otherwise it stops at the first match and
     * returns 1.
     */
    public int fetchSingleArgument(String name, boolean removeAll) {
      int ret = 0;
      for (int i = 0; i < args.size(); ++i) {
        if (args.get(i).equals(name)) {
          args.remove(i);
          if (removeAll) {
            ++ret;
            --i;
          } else {
            return 1;
          }
        }
      }
      return ret;
    }

    public boolean fetchSingleArgument(String name) {
      return fetchSingleArgument(name, false) != 0;
    }

    public String fetchValue(String key) {
      for (int i = 0; i < args.size(); ++i) {
        String ai = args.get(i);
        if (ai.startsWith(key)) {
          // The key must be followed by optional whitespace and '=', so key "k" takes "k =5" (p
          // skips to 2, returns "5") but not "kk=1".
          int p;
          // skip whitespace between the key and '='
          for (p = key.length(); (p < ai.length())
                  && Character.isWhitespace(ai.charAt(p)); ++p);
          if (p < ai.length() && ai.charAt(p) == '=') {
            args.remove(ai);
            return ai.substring(p + 1);
          }
        }
      }
      return null;
    }

    public Integer fetchIntegerValue(String key) {
      String ret = fetchValue(key);
      if (ret == null) {
        return null;
      }
      // A non-numeric value makes the Integer constructor throw NumberFormatException.
      return new Integer(ret);
    }

    public Boolean fetchBooleanValue(String key) {
      String ret = fetchValue(key);
      if (ret == null) {
        return null;
      }
      // Any value other than "true", ignoring case, gives false.
      return Boolean.valueOf(ret);
    }

    public <E extends Enum<E>> E fetchEnumValue(String key, Class<E> type) {
      String ret = fetchValue(key);
      if (ret == null) {
        return null;
      }
      // A name that is not a constant of type makes Enum.valueOf throw IllegalArgumentException.
      return Enum.valueOf(type, ret);
    }

    /**
     * Removes name and the token after it and returns that token; returns "" when name is the last
     * token and null when name is absent.
     */
    public String fetchSingleArgumentWithParam(String name) {
      for (int i = 0; i < args.size(); ++i) {
        if (args.get(i).equals(name)) {
          args.remove(i);
          if (i < args.size()) {
            return args.remove(i);
          } else {
            return "";
          }
        }
      }
      return null;
    }

  }

}
